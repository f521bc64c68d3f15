/*
 * Handles un-auditing of work-hours rate bills. It first loads every header and entry field key of
 * eca_workhoursrate. A validator then rejects bills whose org has the period switch on and whose
 * expiry date has already passed. Inside the operation transaction, each bill under such an org
 * gets a saved archive copy, and its own effective and expiry dates are reset. Every bill then has
 * its audit date and auditor cleared. The validator and the transaction step both depend on
 * org.id, expdate and billno, which are loaded by the field preparation step.
 */
package kd.macc.eca.opplugin.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.eca.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.DateUtils;

public class WorkHoursRateUnAuditOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds all header field keys and the entry field keys, so that later steps can read fields
		// such as org.id, expdate, billno and sourceid from the data packets.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(getPropertys("eca_workhoursrate"));
		fieldKeys.addAll(getEntryPropertys("eca_workhoursrate", "entryentity"));
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for(ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject checkData = dataEntity.getDataEntity();
					// 检查期间开关
					if(SysParamHelper.getEnableEffectByOrg(checkData.getLong("org.id"), "eca_workhoursrate")) {
						Date date = checkData.getDate("expdate");
						if(date != null && date.compareTo(new Date()) < 0) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编号 %s 的数据已经失效，无法进行反审核，如需反审核请先关闭期间开关。", "WorkHoursRateUnAuditOpPlugin_0", "macc-eca", new Object[0]), checkData.getString("billno")));
						}
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// A single timestamp is shared, so the archive copy's expdate and the live bill's
		// effectdate are the same instant.
		final Date opDate = new Date();
		List<DynamicObject> saveDataList = new ArrayList<>(dataEntities.length);
		for(DynamicObject dataEntity : dataEntities) {
			// 开启期间开关 会将被反审核的数据 复制一份作为历史数据
			if(SysParamHelper.getEnableEffectByOrg(dataEntity.getLong("org.id"), "eca_workhoursrate")) {
				// The clone becomes a separate history bill that records the state before
				// un-auditing and is saved below.
				DynamicObject historyData = (DynamicObject)OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, true);// 历史数据副本
				// 设置副本的属性
				String billNo = historyData.getString("billno");
				// Adds a day-hour-minute-second suffix to the bill number. For example, WR001
				// handled on the 5th at 14:03:09 becomes WR00105140309, so the copy's number
				// differs from the live bill's.
				historyData.set("billno", billNo + DateUtils.formatDate(new Date(), "ddHHmmss"));
				historyData.set("expdate", opDate); // 失效日期
				historyData.set("billstatus", "C");// 单据状态
				// sourceid links the history copy back to the id of the live bill it came from.
				historyData.set("sourceid", dataEntity.getLong("id"));// 来源单据
				historyData.getDynamicObject("role");
				saveDataList.add(historyData);
				// The live bill restarts from now. If it had no expiry date, it gets the default
				// expiry date from DateUtils.
				dataEntity.set("effectdate", opDate);// 生效日期自动填当前日期
				Date invalidDate = dataEntity.getDate("expdate");
				if(invalidDate == null) {
					dataEntity.set("expdate", DateUtils.getDeFaultExpDate());// 失效日期为空时，默认填写系统约定日期
				}
			}
			// These fields are cleared for every bill, whether or not the period switch is on.
			dataEntity.set("auditdate", null);// 清空审核日期
			dataEntity.set("auditor", null);// 清空审核人
		}
		// Only the history copies are saved here, in one batch. The save is skipped when no org
		// had the switch on.
		if(saveDataList.size() > 0) SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[]{}));
	}

	/**
	 * 获取单据字段
	 *
	 * @return Set<String>
	 */
	private Set<String> getPropertys(String entryName) {
		// The parameter is the entity number. The result is the key set of all fields on that
		// entity's data type.
		return EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
	}

	/**
	 * 获取单据分录节点下字段
	 * @param entry
	 * @return Set<String>
	 */
	private Set<String> getEntryPropertys(String entryName, String entry) {
		// Keeps the filter fields whose full name starts with the entry key. Each field name is
		// cut at the first dot, so a name like material.number contributes only material. The set
		// removes duplicates.
		Set<String> dateFields = new HashSet<>();
		MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
		List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
		for (FilterField transField : transFields) {
			if(transField.getFullFieldName().startsWith(entry)) {
				String fieldName = transField.getFieldName();
				dateFields.add(fieldName.contains(".") ?
						fieldName.substring(0,fieldName.indexOf(".")) : fieldName);

			}
		}
		return dateFields;
	}
}
