/*
 * Base logic for home-page cards that show a record count or summed amount per type key and open
 * the matching list when clicked. The type key is also the label's control key; getEntityName maps
 * it to an entity, getFilters builds its query condition, and setValue picks count or amount and
 * writes the label. Organization and cost account come from the parent view's model, so a card
 * reads real values only while embedded in the home page. Subclasses call setValue in
 * afterCreateNewData and register click listeners, and click passes the control key as the type to
 * showDetailList.
 */
package kd.macc.eca.formplugin.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

public class GardHomePlugin extends AbstractFormPlugin {
	
	/**
	 * Compared with "prjstate" for the "servicerun" type, both in the card filter and as a list
	 * parameter.
	 */
	private static final Long ONGOING_S = 696207911730356224L;	//进行中

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The clicked control's key serves as both the type and the entity selector.
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		this.showDetailList(getEntityName(key),key);
	}
	
	private String getEntityName(String key) {
		// Unknown keys leave the entity name empty.
		String entityName = "";
		// 确认要查找的实体名称
		switch (key) {
		case "servicerun" :
		case "servicenum" :
			entityName = "pmpd_project";
			break;
		case "matcount" :
		case "matamount" :
			entityName = "aca_matalloc";
			break;
		case "workcount" :
		case "workamount" :
			entityName = "eca_workhoursfee";
			break;
		default:
			break;
		}
		return entityName;
	}
	
	protected void showDetailList(String entityName, String type) {
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId(entityName);
		para.setFormId("bos_list");
		// The list opens as a new tab inside the "_submaintab_" area.
		para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		para.getOpenStyle().setTargetKey("_submaintab_");
		para.setCustomParam("source", "GardHomePlugin");
		
		DynamicObject org = this.getOrg();
		if(!CadEmptyUtils.isEmpty(org)){
			para.setCustomParam("org", org.getPkValue());
		}
		DynamicObject costAccount = this.getCostAccount();
		
		// The cost account is passed to every list except the project list, matching getFilters,
		// where project types never filter by cost account.
		if (!CadEmptyUtils.isEmpty(costAccount) && !"pmpd_project".equals(entityName)) {
			para.setCustomParam("costaccount", costAccount.getPkValue());
		}
		
		// 按类型设置列表的状态及时间过滤参数
		switch (type) {
		case "servicerun": 
			para.setCustomParam("prjstate", ONGOING_S);
			break;
		case "matcount" :
		case "matamount" :
			para.setCustomParam("appnum", this.getView().getFormShowParameter().getAppId());
			para.setCustomParam("createtime", "63");
			break;
		case "servicenum" :
		case "workcount" :
		case "workamount" :
			para.setCustomParam("createtime", "63");
			break;
		default:
			break;
		}

		// The same filter that setValue counts with is serialized into the list parameters.
		para.setCustomParam("filter", this.getFilters(type).toSerializedString());
		getView().showForm(para);
	}
	
	/**
	 * 返回结果集成本账簿
	 */
	protected DynamicObject getCostAccount() {
		// Returns null without a parent view; getOrg below does the same.
		IFormView parentView = this.getView().getParentView();
		if(null == parentView) return null;
		return (DynamicObject) parentView.getModel().getValue("costaccount");
	}
	
	/**
	 * 返回结果集的核算组织
	 */
	protected DynamicObject getOrg() {
		IFormView parentView = this.getView().getParentView();
		if(null == parentView) return null;
		return (DynamicObject) parentView.getModel().getValue("org");
	}
	
	/**
	 * 返回查询条数字
	 */
	protected int getCount(String entityName, List<QFilter> qFilters) {
		// Only "id" is selected because just the row count is used; a null or empty result gives
		// 0.
		DynamicObjectCollection query = QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0]));
		if (CadEmptyUtils.isEmpty(query))
			return 0;
		return query.size();
	}
	
	/**
	 * 按成本账簿币别的金额精度返回汇总金额
	 */
	private BigDecimal getAmount(String entityName, String selectField, List<QFilter> filters) {
		// A 2-digit zero is returned when there is no cost account or its currency is not found;
		// otherwise the sum is scaled to the currency's amount precision, e.g. precision 2 turns
		// 12.345 into 12.35 with HALF_UP.
		BigDecimal zero = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
		DynamicObject costAccount = getCostAccount();
		if(costAccount == null) {
			return zero;
		}
		Long currencyId = CurrencyHelper.getCurrency(costAccount);
		DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", 
				"amtprecision", 
				new QFilter[] {new QFilter("id", "=", currencyId)});
		if(currency == null) {
			return zero;
		}
		
		// The aggregate is aliased "amount" so the single result row can be read under one name
		// for either sum field.
		DynamicObject query = QueryServiceHelper.queryOne(entityName, selectField + " as amount", filters.toArray(new QFilter[0]));
		int amtPrecision = currency.getInt("amtprecision");
		return query.getBigDecimal("amount").setScale(amtPrecision, RoundingMode.HALF_UP);
	}
	
	/**
	 * 设置标签值
	 */
	protected void setValue(String type) {
		// The label control has the same key as the type.
		Label label = this.getView().getControl(type);
		Map<String, Object> ctrlTxt = new HashMap<>(16);
		// ctrlTxt is applied to the caption controls, ctrl to the value label when it is zero.
		ctrlTxt.put("fc", "#666666");
		Map<String, Object> ctrl = new HashMap<>(16);
		ctrl.put("fc", "#BBBBBB");
		List<QFilter> filters = new ArrayList<>();
		filters.add(this.getFilters(type));
		String entityName = this.getEntityName(type);
		// 根据查询条件，查询各种类型数据
		switch (type) {
		case "matamount" :
			getView().updateControlMetadata("entrynum", ctrlTxt);
			getView().updateControlMetadata("amount", ctrlTxt);
			BigDecimal matAmount = this.getAmount(entityName, "sum(useamount)", filters);
			label.setText(matAmount.toString());
			// compareTo is used rather than equals, so 0.00 counts as zero whatever its scale.
			if(matAmount.compareTo(BigDecimal.ZERO) == 0) {
				getView().updateControlMetadata(type, ctrl);
			}
			break;
		case "workamount" :
			getView().updateControlMetadata("entrynum", ctrlTxt);
			getView().updateControlMetadata("amount", ctrlTxt);
			// 对应查询的是分录上的金额
			BigDecimal workAmount = this.getAmount(entityName, "sum(entryentity.amount)", filters);
			label.setText(workAmount.toString());
			if(workAmount.compareTo(BigDecimal.ZERO) == 0) {
				getView().updateControlMetadata(type, ctrl);
			}
			break;
		default:
			getView().updateControlMetadata("running", ctrlTxt);	// 进行中
			getView().updateControlMetadata("monthnew", ctrlTxt);	// 本月新增
			// Count path for "servicerun", "servicenum", "matcount" and "workcount".
			int count = this.getCount(entityName, filters);
			label.setText(Integer.toString(count));
			if(count == 0) {
				getView().updateControlMetadata(type, ctrl);
			}
			break;
		}
	}

	/**
	 * 各种类型按照组织为维度进行查询
	 * 物料费用分摊：根据组织、成本账簿、时间=当月、应用
	 * 服务项目：进行中的根据组织、状态；本月新增的根据组织、时间=当月
	 * 工时录入：根据组织、成本账簿、时间=当月
	 */
	protected QFilter getFilters(String type) {
		DynamicObject org = this.getOrg();
		DynamicObject costAccount = this.getCostAccount();
		// A missing organization or cost account becomes -1 instead of null, so every filter still
		// gets a numeric value.
		QFilter filter = new QFilter("org", "=", !CadEmptyUtils.isEmpty(org) ? org.getPkValue() : -1L);
		QFilter accountFilter = new QFilter("costaccount", "=", !CadEmptyUtils.isEmpty(costAccount) ? costAccount.getPkValue() : -1L);
		QFilter appNumFilter = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
		// Current-month range, inclusive at both ends, built from DateUtils.
		QFilter createTimeFilter = new QFilter("createtime", "<=", DateUtils.getThisMonthEndDay());
		createTimeFilter.and("createtime", ">=", DateUtils.getThisMonthFirstDay());
		// Adds per-type conditions to the organization filter; an unknown type keeps only the
		// organization condition.
		switch (type) {
		case "servicerun":
			filter.and("prjstate", "=", ONGOING_S);	// 进行中
			break;
		case "servicenum" :
			filter.and(createTimeFilter);	// 本月处理
			break;
		case "matcount" :
		case "matamount" :
			filter.and(accountFilter);
			filter.and(appNumFilter);
			filter.and(createTimeFilter);
			break;
		case "workcount" :
		case "workamount" :
			filter.and(accountFilter);
			filter.and(createTimeFilter);
			break;
		default:
			break;
		}
		return filter;
	}
}
