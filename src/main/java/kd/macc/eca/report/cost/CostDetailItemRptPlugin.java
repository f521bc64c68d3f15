/*
 * Drives the filter panel of a cost detail report and hands the chosen filters to the query as a
 * CostDetailItemParam. When the form binds, it fills defaults in dependency order: the
 * organization from the request context, the main cost account, the current period, then the
 * currency. It then overwrites them with any serialized CostDetailItemParam passed in by the
 * caller, and in that case afterBindData runs the search once by itself. The lookup (F7) listeners
 * narrow each lookup by values already on the form, so the org must be picked before most other
 * fields. verifyQuery checks required fields and stores the built parameter in the query's custom
 * parameters, and the page cache key "hasquery" marks that a query has been attempted.
 */
package kd.macc.eca.report.cost;

import com.google.common.collect.Lists;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterSchemeService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.eca.common.helper.CostObjectHelper;

/**
 * Registers itself as a BeforeF7SelectListener for "srcbillno" through addF7Listener, but its
 * beforeF7Select does nothing, so that lookup gets no extra filter from this class.
 */
public class CostDetailItemRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Used only by afterQuery to write an operation log entry for each query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	private static final Log logger = LogFactory.getLog(CostDetailItemRptPlugin.class);
	// 明细表参数
	private CostDetailItemParam costDetailItemParam;
	// 汇总连查明细报表标志
	private Boolean isSumLink = Boolean.FALSE;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both keys get click listeners, but click() reacts only when the source is the
		// "mulsrcbillnumber" text field.
		this.addClickListeners(new String[] { "billnoid" });
		this.addClickListeners(new String[] { "mulsrcbillnumber" });
		addItemClickListeners(new String[] { "toolbarap" });
		ReportList report = this.getControl("reportlistap");
		this.addF7Listener(this, "srcbillno");
		// In the result grid, clicking a "srcbillno" cell opens the source bill through
		// hyperLinkBillNoClick.
		report.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent evt) {
				String key = evt.getFieldName();
				if ("srcbillno".equals(key)) {
					hyperLinkBillNoClick(evt);
				}
			}
		});
		BasedataEdit orgInput = this.getControl("org");
		// Limits the organization lookup to the ids OrgHelper.getCurrAccountOrg returns for this
		// form's entity name and app.
		orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
					getView().getFormShowParameter().getAppId());
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter()).getListFilterParameter();
			QFilter qfId = new QFilter("id", "in", orgIds);
			filterParameter.getQFilters().add(qfId);
		});
		BasedataEdit costAccount = this.getControl("costaccount");

		// Cost accounts can only be looked up after an org is chosen, and are limited to those
		// StartCostHelper reports as enabled for that org and app.
		costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "CostDetailItemRptPlugin_0", "macc-eca", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			Long acctOrgId = org.getLong("id");
			qFilters.add(
					StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, getView().getFormShowParameter().getAppId()));
		});
		BasedataEdit costcenter = this.getControl("mulcostcenter");
		// Cost centers need an org first and are restricted to rows with orgduty 4 whose
		// accountorg is the chosen org.
		costcenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "CostDetailItemRptPlugin_0", "macc-eca", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
			QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(showOrgDutyFilter);
			qFilters.add(calorgsFilter);
		});
		BasedataEdit curPeriod = this.getControl("mulperiod");
		// Periods need a cost account first, and the period-type filter is built from the app, the
		// org and that cost account together.
		curPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject costAccountObj = (DynamicObject) getModel().getValue("costaccount");
			if (CadEmptyUtils.isEmpty(costAccountObj)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择成本账簿。", "CostDetailItemRptPlugin_1", "macc-eca", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(),
					org.getLong("id"), costAccountObj.getLong("id")));
		});
		BasedataEdit costcentergroup = this.getControl("costcentergroup");
		// Restricts cost center groups to those whose org is the chosen org; the lookup is
		// cancelled while no org is set.
		costcentergroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = (DynamicObject) getModel().getValue("org");

			if (CadEmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择成本账簿。", "CostDetailItemRptPlugin_1", "macc-eca", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			QFilter calorgFilter = new QFilter("org", "in", org.getPkValue());
			qFilters.add(calorgFilter);
		});
		BasedataEdit subelement = this.getControl("mulsubelement");
		// Hides sub-elements that are already selected so the same one cannot be added twice; with
		// nothing selected the lookup is left unfiltered.
		subelement.addBeforeF7SelectListener(evt -> {
			DynamicObjectCollection subelementDy = (DynamicObjectCollection) getModel().getValue("mulsubelement");
			if (CadEmptyUtils.isEmpty(subelementDy)) {
				return;
			}
			List<Long> collect = subelementDy.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			filterParameter.getQFilters().add(new QFilter("id", "not in", collect));
		});
		MulBasedataEdit costobject = this.getControl("mulcostobject");
		// Cost objects need both an org and at least one period. The list then shows only the
		// org's objects that are not yet selected, and it is limited to the chosen cost centers
		// when any are set.
		costobject.addBeforeF7SelectListener(evt -> {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "CostDetailItemRptPlugin_0", "macc-eca", new Object[0]));
				evt.setCancel(true);
				return;
			}

			Object mulPeriod = getModel().getValue("mulperiod");
			if (ObjectUtils.isEmpty(mulPeriod)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算期间。", "CostDetailItemRptPlugin_2", "macc-eca", new Object[0]));
				evt.setCancel(true);
				return;
			}
			DynamicObjectCollection subelementDy = (DynamicObjectCollection) getModel().getValue("mulcostobject");
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(new QFilter("org", "=", org.getLong("id")));
			if (!CadEmptyUtils.isEmpty(subelementDy)) {
				List<Long> collect = subelementDy.stream().map(o -> o.getLong("fbasedataid.id"))
						.collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(collect)) {
					QFilter idQf = new QFilter("id", "not in", collect);
					qFilters.add(idQf);
				}
			}

			DynamicObjectCollection costcenterDatas = (DynamicObjectCollection) getModel().getValue("mulcostcenter");

			if (!CadEmptyUtils.isEmpty(costcenterDatas)) {
				List<Long> costcenterIds = costcenterDatas.stream().map(o -> o.getLong("fbasedataid.id"))
						.collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(costcenterIds)) {
					QFilter costcenterQf = new QFilter("costcenter", "in", costcenterIds);
					qFilters.add(costcenterQf);
				}
			}
			// 只显示 producttype 为 C 的成本项目
			qFilters.add(new QFilter("producttype", "=", "C"));
		});
		MulBasedataEdit mulProjectNumber = this.getControl("mulprojectnumber");
		// Project numbers are not filtered directly. orgFilter collects the conditions,
		// CostObjectHelper turns them into a list of ids, and the lookup is limited to "id in"
		// that list.
		mulProjectNumber.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "CostDetailItemRptPlugin_0", "macc-eca", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			// 当成本中心组不为空时，根据成本中心组过滤
			DynamicObject costCenterGroupObj = this.getModel().getDataEntity()
					.getDynamicObject("costcentergroup");
			// A group with no cost centers adds no restriction here, so the lookup then behaves as
			// if no group were set.
			if (costCenterGroupObj != null) {
				List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupObj.getLong("id"));
				if (!CadEmptyUtils.isEmpty(costCenterIds)) {
					QFilter idFilter = new QFilter("costcenter", "in", costCenterIds);
					orgFilter.and(idFilter);
				}
			}
			// 当成本中心不为空时，根据成本中心过滤
			DynamicObjectCollection costCenterObj = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulcostcenter");
			// Both the group condition and this one are joined onto orgFilter, so a row must match
			// both when both a group and cost centers are set.
			if (costCenterObj != null && costCenterObj.size() > 0) {
				List<Long> costCenterIds = costCenterObj.stream()
						.map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				QFilter idFilter = new QFilter("costcenter", "in", costCenterIds);
				orgFilter.and(idFilter);
			}
			// 当成本对象不为空时，根据成本对象过滤
			DynamicObjectCollection costobjects = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulcostobject");
			if (costobjects != null && costobjects.size() > 0) {
				List<Long> costobjectIds = costobjects.stream()
						.map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				QFilter idFilter = new QFilter("id", "in", costobjectIds);
				orgFilter.and(idFilter);
			}
			// 只过滤项目料号大于0的成本对象
			orgFilter.and(new QFilter("projectnumber", ">", 0L));
			// If no cost object matches, ids is empty and the lookup shows no rows rather than
			// every row.
			List<Long> ids = CostObjectHelper.getProjectNumberIds(orgFilter);
			QFilter idFilter = new QFilter("id", "in", ids);
			qFilters.add(idFilter);
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Trims the common filter grid each time new data is created, before any values are bound.
		resetFilterGrid();
	}

	/**
	 * Only runs with a cost account set, and replaces the period selection with the single id from
	 * getCurrPeriod, which is 0 when no current period is found.
	 */
	private void setPeriod() {
		DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
		if (costaccount != null) {
			getModel().setValue("mulPeriod", new Object[] { getCurrPeriod() });
			getView().updateView("mulPeriod");
		}
	}

	/**
	 * With no org this does nothing; otherwise it writes the org's main cost account id, or 0 when
	 * getCostAccountByOrg finds none.
	 */
	private void setMainCostAccount() {

		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {

			// 原账簿策略有，条件可用，初始化完成，且为主账簿
			Long costaccountId = getCostAccountByOrg(org.getLong("id"));
			getModel().setValue("costaccount", costaccountId);
			getView().updateView("costaccount");
		}
	}

	/**
	* 获取成本账簿
	*/
	private Long getCostAccountByOrg(long orgId) {

		// All five conditions must hold on one sca_startstdcost row: same org, an entry that is
		// enabled, initialized and a main account, and app number "eca". queryOne takes a single
		// match and 0 is returned when there is none.
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isEndInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter isMainAccount = new QFilter("entryentity.costaccount.ismainaccount", "=", Boolean.TRUE);
		QFilter appnumFilter = new QFilter("appnum", "=", "eca");
		QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isEndInitFilter, isMainAccount, appnumFilter };
		DynamicObject costAccount = QueryServiceHelper.queryOne("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filters);
		return costAccount == null ? 0L : costAccount.getLong("costaccountid");
	}

	/**
	* 获取当前期间
	*/
	private Long getCurrPeriod() {
		// Returns 0 when the org or the cost account is missing, or when cal_sysctrlentity has no
		// enabled entry for that org and cost account; otherwise it returns the entry's current
		// period id.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		Long currentperiod = null;
		if (org == null) {
			return 0L;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			return 0L;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { qfOrg, qfCostAccount, isInitFilter });
		if (res != null) {
			currentperiod = res.getLong("currentperiod");
			return currentperiod;
		}
		return 0L;
	}

	/**
	 * Builds a new column list instead of editing the grid's own list, keeping only columns that
	 * pass filterGrid. For example "org" stays, while "costcenternum" and "org.longnumber" are
	 * dropped.
	 */
	private void resetFilterGrid() {
		FilterGrid filterGrid = getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		String fieldName = null;
		Set<String> removedPros = new HashSet<>(16);
		removedPros.add("orderby");// 排序码orderby
		removedPros.add("srcbillid");// 来源单据ID
		removedPros.add("calbasis");// 核算依据
		removedPros.add("mulprojectnumber");// 成本对象
		removedPros.add("mulsrcbillnumber");// 来源单据编码
		removedPros.add("costcenternum");// 成本中心数量
		removedPros.add("subelementnum");// 核算要素数量
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if (filterGrid(fieldName, removedPros)) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}

	private boolean filterGrid(String fieldName, Set<String> removedPros) {
		String[] split = fieldName.split("\\.");
		// A column is kept only when its first path segment is not in removedPros and it is not a
		// .longnumber or .fullname path. For example, "mulprojectnumber.name" and
		// "costcenter.longnumber" are both dropped.
		return !removedPros.contains(split[0]) && !fieldName.contains(".longnumber")
				&& !fieldName.contains(".fullname");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only a click on the "mulsrcbillnumber" text field opens the source bill picker; other
		// sources fall through to the base handling only.
		if (evt.getSource() instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) evt.getSource();
			if ("mulsrcbillnumber".equalsIgnoreCase(textEdit.getKey())) {
				showSrcBillNumberSelectPage();
			}
		}

	}

	/**
	 * Opens the source bill number picker as a modal form and passes it the org id and a list of
	 * cost center ids. That list merges the group's cost centers with the chosen ones, so it can
	 * hold duplicates, unlike buildCostDetailItemParam, which intersects them. The picker's result
	 * comes back in closedCallBack under "getSrcbillnumber".
	 */
	private void showSrcBillNumberSelectPage() {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择核算组织。", "CostDetailItemRptPlugin_0", "macc-eca", new Object[0]));
			return;
		}
		List<Long> costCenterIdList = Lists.newArrayList();
		DynamicObject costCenterGroupObj = this.getModel().getDataEntity()
				.getDynamicObject("costcentergroup");
		if (costCenterGroupObj != null) {
			List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupObj.getLong("id"));
			if (!CadEmptyUtils.isEmpty(costCenterIds)) {
				costCenterIdList.addAll(costCenterIds);
			}
		}
		DynamicObjectCollection costCenterObj = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mulcostcenter");
		if (costCenterObj != null && costCenterObj.size() > 0) {
			List<Long> costCenterIds = costCenterObj.stream()
					.map(costcenter -> costcenter.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList());
			if (!CadEmptyUtils.isEmpty(costCenterIds)) {
				costCenterIdList.addAll(costCenterIds);
			}
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("eca_srcbillnumber");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// 参数带入选择界面
		fsp.setCustomParam("orgId", org.getLong("id"));
		fsp.setCustomParam("costCenterIds", costCenterIdList);
		// 关闭回调
		fsp.setCloseCallBack(new CloseCallBack(this, "getSrcbillnumber"));
		this.getView().showForm(fsp);
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Set before validation, so even a failed query marks the page as queried and stops
		// afterBindData from starting its automatic search again.
		this.getPageCache().put("hasquery", "true");
		List<String> pros = Lists.newArrayList(new String[] { "org", "costaccount", "mulperiod" });
		// Org, cost account and period are always required; the calBasis checks below add the
		// range or the project numbers depending on the basis chosen.
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
		if (!isPass) {
			this.getView().showTipNotification(
					ResManager.loadKDString("有必填内容未填写。", "CostDetailItemRptPlugin_5", "macc-eca", new Object[0]));
			return false;
		}
		String calBasis = (String) this.getModel().getValue("calbasis");
		if ("srcbillnumber".equals(calBasis)) {
			String calrange = (String) this.getModel().getValue("calrangevalues_tag");
			if (CadEmptyUtils.isEmpty(calrange)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("有必填内容未填写。", "CostDetailItemRptPlugin_5", "macc-eca", new Object[0]));
				return false;
			}
		}
		if ("projectnumber".equals(calBasis)) {
			DynamicObjectCollection projectnumbers = (DynamicObjectCollection) this.getModel().getValue("mulprojectnumber");
			if (CadEmptyUtils.isEmpty(projectnumbers)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("有必填内容未填写。", "CostDetailItemRptPlugin_5", "macc-eca", new Object[0]));
				return false;
			}
		}
		// 设置参数
		CostDetailItemParam costDetailItemParam = buildCostDetailItemParam(this.getModel().getDataEntity());
		this.getQueryParam().getCustomParam().put(CostDetailItemParam.class.getName(), costDetailItemParam);
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// The picker returns one string. The visible field keeps at most its first 1024 characters
		// while calrangevalues_tag keeps all of it, so a 1500-character result shows 1024
		// characters but stores 1500, and verifyQuery and the query parameter read the full value
		// from the tag.
		switch (evt.getActionId()) {
			case "getSrcbillnumber":
				String selectData = (String) evt.getReturnData();
				if (CadEmptyUtils.isEmpty(selectData)) {
					return;
				}
				String selectDataValue = selectData;
				if (selectData.length() > 1024) {
					selectDataValue = selectData.substring(0, 1024);
				}
				this.getModel().setValue("mulsrcbillnumber", selectDataValue);
				this.getModel().setValue("calrangevalues_tag", selectData);
				break;
			default:
				break;
		}
	}

	/**
	 * With no cost account the currency is cleared; otherwise it is read from the cost account's
	 * calculation policy ("calpolicy.currency").
	 */
	private void setCurrency() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			getModel().setValue("currency", null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
				new QFilter[] { new QFilter("id", "=", costAccount.get("id")) });
		Long currency = result.getLong("currency");
		getModel().setValue("currency", currency);
		getView().updateView("currency");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A new org clears every dependent field and then picks the main cost account; a new cost
		// account resets period and currency; a new calculation basis switches which range field
		// is shown.
		switch (e.getProperty().getName()) {

			case "org":
				setOther();
				setMainCostAccount();
				break;
			case "costaccount":
				setPeriod();
				setCurrency();
				break;
			case "calbasis":
				setQcalBasis();
				break;
			default:
				break;
		}
	}

	/**
	 * Must run before setMainCostAccount in propertyChanged, because it also clears costaccount
	 * and would otherwise wipe the newly chosen account.
	 */
	private void setOther() {

		getModel().setValue("costcentergroup", null);
		getModel().setValue("mulcostcenter", null);
		getModel().setValue("costaccount", null);
		getModel().setValue("mulperiod", null);
		getModel().setValue("currency", null);
		getModel().setValue("mulprojectnumber", null);
		getModel().setValue("mulsrcbillnumber", null);
		getModel().setValue("calrangevalues_tag", null);
	}

	/**
	 * Any basis other than "srcbillnumber", including an empty one, shows the project number
	 * field. The hidden field's value is cleared and the range tag is always reset to an empty
	 * string, so switching the basis drops a range picked earlier.
	 */
	private void setQcalBasis() {
		String calBasis = (String) getModel().getValue("calbasis");
		if ("srcbillnumber".equals(calBasis)) {
			getView().setVisible(true, new String[] { "mulsrcbillnumber" });
			getView().setVisible(false, new String[] { "mulprojectnumber" });
			getModel().setValue("mulprojectnumber", null);
		} else {
			getView().setVisible(false, new String[] { "mulsrcbillnumber" });
			getView().setVisible(true, new String[] { "mulprojectnumber" });
			getModel().setValue("mulsrcbillnumber", null);
		}
		getModel().setValue("calrangevalues_tag", "");
	}

	/**
	 * Left empty; the "srcbillno" lookup registered for it gets no extra filtering here.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Defaults go in dependency order because each step reads the one before: the org comes
		// from the request context, the cost account needs the org, and the period and currency
		// need the cost account. getCostDetailItemParam runs last so that values passed in by a
		// caller overwrite these defaults, including the range tag that setQcalBasis has just
		// reset.
		super.beforeBindData(e);
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			getModel().setValue("org", RequestContext.get().getOrgId());
			getView().updateView("org");
		}
		DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
		if (costaccount == null) {
			setMainCostAccount();
		}
		Object mulPeriod = getModel().getValue("mulperiod");
		if (ObjectUtils.isEmpty(mulPeriod)) {
			setPeriod();
		}

		Object currency = getModel().getValue("currency");
		if (currency == null) {
			setCurrency();
		}
		setQcalBasis();

		// 设置参数
		getCostDetailItemParam();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs only when the form was opened with a non-empty "isHyperLink" parameter and no query
		// has run on this page yet. It re-applies field visibility for the restored calBasis,
		// removes the default filter scheme and starts the search at once.
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String isHyperLink = fsp.getCustomParam("isHyperLink");// 来自穿透
		if (!CadEmptyUtils.isEmpty(isHyperLink)) {
			if (!"true".equals(this.getPageCache().get("hasquery"))) {
				if (this.getCostDetailItemParam() != null) {
					this.getView().getModel().getValue("mulsrcbillnumber");
					String calBasis = (String) this.getModel().getValue("calbasis");
					if ("srcbillnumber".equals(calBasis)) {
						this.getView().setVisible(true, new String[] { "mulsrcbillnumber" });
						this.getView().setVisible(false, new String[] { "mulprojectnumber" });
					} else {
						this.getView().setVisible(false, new String[] { "mulsrcbillnumber" });
						this.getView().setVisible(true, new String[] { "mulprojectnumber" });
					}
				}
				RemoveDefaultFilterScheme(this.getView());
				ReportFilter filter = this.getControl("reportfilterap");
				filter.search();
			}
		}

	}

	/**
	 * Reaches the report filter's non-public getSchemeList through reflection and removes the
	 * default scheme from the list it returns. If the method is not found this returns quietly,
	 * and any exception, including the cast of the view to ReportView, is only logged.
	 */
	private void RemoveDefaultFilterScheme(IReportView view) {
		try {
			ReportFilter custCont = ((ReportView) view).getCustomFilterContainer();
			final Method privateMethod = ReflectionUtils.findMethod(ReportFilter.class, "getSchemeList");
			if (privateMethod == null) {
				return;
			}
			AccessibleObject.setAccessible(new AccessibleObject[] { privateMethod }, true);
			List<FilterScheme> schemeList = (List<FilterScheme>) privateMethod.invoke(custCont);
			FilterScheme defaultScheme = FilterSchemeService.getDefaultSchemeFromAll(schemeList);
			if (defaultScheme != null) {
				schemeList.remove(defaultScheme);
			}
		} catch (Exception ex) {
			logger.error("RemoveDefaultFilterScheme error -> {}", ex.getMessage());
		}

	}

	/**
	 * Reads the JSON under the class's full name from the form's custom parameters and copies each
	 * value into the form. The group, cost centers and sub-elements are copied only when non-null,
	 * project numbers only when non-empty, and the period set is used without a null check.
	 * Without that parameter the field is not reassigned, so the method returns whatever it
	 * already holds, null on first use.
	 */
	private CostDetailItemParam getCostDetailItemParam() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String openParamStr = fsp.getCustomParam(CostDetailItemParam.class.getName());
		if (!CadEmptyUtils.isEmpty(openParamStr)) {
			costDetailItemParam = SerializationUtils.fromJsonString(openParamStr,
					CostDetailItemParam.class);
			this.getModel().setValue("org", costDetailItemParam.getOrgId()); // 核算组织
			this.getModel().setValue("costaccount", costDetailItemParam.getCostAccountId()); // 成本账簿
			this.getModel().setValue("currency", costDetailItemParam.getCurrencyId()); // 记账本位币
			Set<Long> periodIds = costDetailItemParam.getPeriodIds();
			this.getModel().setValue("mulperiod", periodIds.toArray()); // 核算期间
			if (costDetailItemParam.getCostCenterGroupId() != null) {
				this.getModel().setValue("costcentergroup", costDetailItemParam.getCostCenterGroupId()); // 成本中心组
			}
			// Remembered in the field so buildCostDetailItemParam can pass the summary-link flag
			// on to every later query from this page.
			isSumLink = costDetailItemParam.getIsSumLink();
			if (costDetailItemParam.getCostCenterIds() != null) {
				this.getModel().setValue("mulcostcenter", costDetailItemParam.getCostCenterIds().toArray()); // 成本中心
			}
			if (costDetailItemParam.getSubElementIds() != null) {
				this.getModel().setValue("mulsubelement", costDetailItemParam.getSubElementIds().toArray()); // 核算要素
			}
			this.getModel().setValue("calbasis", costDetailItemParam.getCalbasis()); // 核算依据
			this.getModel().setValue("calrangevalues_tag", costDetailItemParam.getCalrange()); // 核算范围
			if (!CadEmptyUtils.isEmpty(costDetailItemParam.getProjectNumberIds())) {
				this.getModel().setValue("mulprojectnumber", costDetailItemParam.getProjectNumberIds().toArray()); // 成本对象
			}
			this.getModel().setValue("mulsrcbillnumber", costDetailItemParam.getSrcBillNumbers()); // 来源单号
		}
		return costDetailItemParam;
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Logs each query as a "查询" operation, with the form caption placed into the "%s查询" text
		// as its description.
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "CostDetailItemRptPlugin_6", "macc-eca", new Object[0]);
		String caption = getView().getFormShowParameter().getCaption();
		String checkType = String
				.format(ResManager.loadKDString("%s查询", "CostDetailItemRptPlugin_7", "macc-eca", new Object[0]), caption);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(),
				AppIdHelper.getCurAppNum(getView()));

	}

	// 获取单据标识
	protected String getBillEntityId() {
		// The model's entity type name serves both to limit the org lookup and as the entity id in
		// the operation log.
		return getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
	}

	// 根据界面数据构造明细表参数
	private CostDetailItemParam buildCostDetailItemParam(DynamicObject dataEntity) {
		// Reads every filter value off the data entity; each field left empty by the user is left
		// unset on the parameter rather than set to an empty value.
		CostDetailItemParam costDetailItemParam = new CostDetailItemParam();
		costDetailItemParam.setIsSumLink(isSumLink);
		costDetailItemParam.setOrgId(dataEntity.getLong("org.id"));
		costDetailItemParam.setCostAccountId(dataEntity.getLong("costaccount.id"));
		costDetailItemParam.setCurrencyId(dataEntity.getLong("currency.id"));
		DynamicObjectCollection mulPeriod = dataEntity.getDynamicObjectCollection("mulperiod");
		// Period ids are gathered into a set, so the same period listed twice is sent only once.
		Set<Long> periodIds = new HashSet<>(12);
		mulPeriod.forEach(s -> {
			periodIds.add(s.getLong("fbasedataid.id"));
		});
		costDetailItemParam.setPeriodIds(periodIds);
		costDetailItemParam.setCalbasis(dataEntity.getString("calbasis"));
		String mulsrcbillnumber = (String) this.getModel().getValue("mulsrcbillnumber");
		costDetailItemParam.setSrcBillNumbers(mulsrcbillnumber); // 来源单号
		costDetailItemParam.setCalrange(dataEntity.getString("calrangevalues_tag")); // 核算范围

		// 成本对象
		DynamicObjectCollection projectnumbers = (DynamicObjectCollection) this.getModel().getValue("mulprojectnumber");
		// Project numbers are kept as a list in selection order, unlike the other id groups, which
		// are collected as sets.
		if (projectnumbers != null) {
			costDetailItemParam.setProjectNumberIds(projectnumbers.stream()
					.map(projectnumber -> projectnumber.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}

		// 成本中心组：取出组内成本中心，选了成本中心时与之取交集
		long costcentergroupId = dataEntity.getLong("costcentergroup.id");
		Set<Long> costCenterIds = null;
		// The group's cost centers are loaded from cad_costcentergroup entries. If cost centers
		// are also chosen, only ids found in both are kept: group {1, 2, 3} with chosen {2, 4}
		// gives {2}. With only chosen centers the set is exactly those, and with neither it stays
		// null.
		if (!CadEmptyUtils.isEmpty(costcentergroupId)) {
			costDetailItemParam.setCostCenterGroupId(costcentergroupId);
			DataSet rows = QueryServiceHelper.queryDataSet("buildCostDetailItemParam", "cad_costcentergroup",
					"entryentity.costcenter as costcenter",
					new QFilter[] { new QFilter("id", "=", costcentergroupId) }, null);
			costCenterIds = new HashSet<>(16);
			while (rows.hasNext()) {
				Row next = rows.next();
				Long costcenter = next.getLong("costcenter");
				costCenterIds.add(costcenter);
			}
			// Closes the DataSet once all rows have been read, so it is not left open after the
			// loop.
			rows.close();
		}
		DynamicObjectCollection costcenter = dataEntity.getDynamicObjectCollection("mulcostcenter");
		if (!CadEmptyUtils.isEmpty(costcenter)) {
			Set<Long> id = costcenter.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
			if (costCenterIds == null) {
				costCenterIds = id;
			} else {
				// The intersection can end up empty, which stays a non-null empty set, unlike the
				// null sent when no group or cost center was chosen.
				costCenterIds.retainAll(id);
			}
		}
		costDetailItemParam.setCostCenterIds(costCenterIds);
		DynamicObjectCollection subelement = dataEntity.getDynamicObjectCollection("mulsubelement");
		if (!CadEmptyUtils.isEmpty(subelement)) {
			Set<Long> id = subelement.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
			costDetailItemParam.setSubElementIds(id);
		}
		DynamicObjectCollection dscostobject = dataEntity.getDynamicObjectCollection("mulcostobject");
		if (!CadEmptyUtils.isEmpty(dscostobject)) {
			Set<Long> id = dscostobject.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
			costDetailItemParam.setCostObjectIds(id);
		}
		return costDetailItemParam;
	}

	/**
	 * Nothing opens when the row has no bill type, because the bill type's number names the entity
	 * to open. Without a source bill id, the first primary key whose billno equals the row's
	 * "srcbillno" is used, and nothing opens if none is found. The bill opens read-only in a new
	 * main tab.
	 */
	private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
		DynamicObject row = (DynamicObject) evt.getRowData();
		Long billId = row.getLong("srcbillid");
		DynamicObject billtype = row.getDynamicObject("billtype");
		if (billtype == null) {
			return;
		}
		String bizEntityObject = billtype.getString("number");
		if (CadEmptyUtils.isEmpty(billId)) {
			String billno = row.getString("srcbillno");
			List<Object> ids = QueryServiceHelper.queryPrimaryKeys(bizEntityObject,
					new QFilter[] { new QFilter("billno", "=", billno) }, null, 1);
			if (CadEmptyUtils.isEmpty(ids)) {
				return;
			}
			billId = (Long) ids.get(0);
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(billId);
		showParameter.setFormId(bizEntityObject);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}

	/**
	 * Attaches the same listener to each named lookup control; keys whose control is not found are
	 * skipped without an error.
	 */
	public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

}
