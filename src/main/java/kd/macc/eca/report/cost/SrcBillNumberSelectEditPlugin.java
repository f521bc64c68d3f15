/*
 * Form plugin that lists the distinct source bill numbers of cost objects in an org, optionally
 * only for cost centers passed by the opener, and lets the user pick some. afterBindData fills the
 * entry from a query ordered by srcbillnumber. beforeDoOperation cancels confirm when nothing is
 * selected; otherwise it returns the selected numbers to the parent as one ";"-terminated string
 * and closes, and cancel just closes.
 */
package kd.macc.eca.report.cost;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *	组织内成本中心下的计算对象列表插件
 */
public class SrcBillNumberSelectEditPlugin extends AbstractFormPlugin {
	
	private static final String SRC_BILL_NUMBER_LIST = "srcbillnumberlist";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		FormShowParameter fsp = getView().getFormShowParameter();
		Long orgId = fsp.getCustomParam("orgId");
		QFilter filter = new QFilter("org", "=", orgId);
		List<Long> costCenterIds = fsp.getCustomParam("costCenterIds");
		if(!CadEmptyUtils.isEmpty(costCenterIds)) {
			filter.and(new QFilter("costcenter", "in", costCenterIds));
		}
		DynamicObjectCollection srcBillNumbers = getSrcBillNumbers(filter);
		int entrySize = srcBillNumbers.size();
		// With no results, the entry is left as bound.
		if (entrySize <= 0) {
			return;
		}
		// Existing rows are cleared so a rebind does not add rows twice.
		if (model.getEntryRowCount(SRC_BILL_NUMBER_LIST) > 0) {
			model.deleteEntryData(SRC_BILL_NUMBER_LIST);
		}
		int currIndex = 0;
		Set<String> srcbillnumberSet = Sets.newHashSet();
		for(int i = 0; i < entrySize; i++) {
			DynamicObject obj = srcBillNumbers.get(i);
			String srcbillnumber = obj.getString("srcbillnumber");
			if(CadEmptyUtils.isEmpty(srcbillnumber)) {
				continue;
			}
			// Blank values are skipped, and the set lets only the first of each value through.
			// currIndex counts created rows separately from i, so for A, "", A, B it gives row 0 =
			// A and row 1 = B.
			if(srcbillnumberSet.add(srcbillnumber)) {
				model.createNewEntryRow(SRC_BILL_NUMBER_LIST);
				model.setValue("srcbillnumber", srcbillnumber, currIndex);
				currIndex++;
			}
		}
		this.getView().updateView(SRC_BILL_NUMBER_LIST);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "confirm":
			EntryGrid entrygrid = this.getControl("srcbillnumberlist");
			int[] selectRows = entrygrid.getSelectRows();
			if (selectRows == null || selectRows.length == 0) {
				// Cancelling the operation keeps the form open for a new selection.
				e.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择数据后再确认。", "SrcBillNumberSelectEditPlugin_0", "macc-eca"));
				return;
			}
			List<Integer> selectList = new ArrayList<>(10);
			for (int i : selectRows) {
				selectList.add(i);
			}
			StringBuffer returnData = new StringBuffer();
			DynamicObjectCollection rows = this.getModel().getEntryEntity(SRC_BILL_NUMBER_LIST);
			for (DynamicObject row : rows) {
				// Grid selections are 0-based while seq is 1-based, so selected index 0 matches
				// seq 1.
				if (selectList.contains(row.getInt("seq") - 1)) {
					String rowValue = row.getString("srcbillnumber");
					if(!CadEmptyUtils.isEmpty(rowValue)) {
						// Each value gets a trailing ";", e.g. "A;B;".
						returnData.append(rowValue).append(";");
					}
				}
			}
			getView().returnDataToParent(returnData.toString());
			getView().close();
			break;
		case "cancel":
			getView().close();
			break;
		}
	}

	private DynamicObjectCollection getSrcBillNumbers(QFilter filter) {
		// Only srcbillnumber is read from the result; sorting by it fixes the order of the listed
		// rows.
		String selectFields = "id AS costaccount,srcbillnumber";
		String orderby = "srcbillnumber ASC";
		DynamicObjectCollection result = QueryServiceHelper.query("cad_costobject", selectFields,
				new QFilter[] { filter }, orderby);
		return result;
	}
	
}
