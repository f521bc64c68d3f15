/*
 * Runs the filter form of the service cost summary report. Before the form binds, it fills in
 * default values for the org, the cost book, the current period and the currency. While the user
 * edits, it narrows each F7 pick list to the chosen accounting org and its dependent fields, and
 * clears dependent filters when a parent field changes. On query it checks the required fields and
 * packs the filter into an EcaCostSumParam, stored in the query's custom params, then writes an
 * operation log. A click on a hyperlinked amount cell builds a CostDetailItemParam from that row
 * and the query filter, and opens the detail report in a new tab.
 */
package kd.macc.eca.report.cost;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.eca.common.helper.CostObjectHelper;

/**
 * 服务成本汇总表的UI插件类（报表）
 *
 */
public class EcaCostSumRptPlugin extends AbstractReportFormPlugin {

    /** 操作日志服务 */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * 页面标识-单据实体标识
     */
    protected String getBillEntityId() {
        // Returns the name of the model's entity type, which is used as the entity key when asking
        // which orgs the current user may account for.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // The super call keeps the base report listeners. Every picker below except org's needs an
        // org, so the org must be chosen first.
        super.registerListener(e);
        // 核算组织
        BasedataEdit orgInput = getControl("org");
        // Limits the org picker to the ids returned by OrgHelper.getCurrAccountOrg for this entity
        // and app, using an "in" filter on id.
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());  //拥有核算权的组织
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            QFilter qfId = new QFilter("id", "in", orgIds);
            filterParameter.getQFilters().add(qfId);
        });
            //成本账簿
        BasedataEdit costAccount = getControl("costaccount");
        // With no org chosen, shows a tip and cancels the picker. Otherwise it adds the
        // enabled-cost-book filter that StartCostHelper builds for that org and app.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 核算组织
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "EcaCostSumRptPlugin_0", "macc-eca", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Long acctOrgId = org.getLong("id");
            qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, this.getView().getFormShowParameter().getAppId()));
        });
            //会计期间
        BasedataEdit period = getControl("period");
        // Needs both the org and the cost book, checked in that order, so the tip names the first
        // one missing. The period filter is built from app, org and cost book.
        period.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "EcaCostSumRptPlugin_0", "macc-eca", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccountObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "EcaCostSumRptPlugin_1", "macc-eca", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                    List<QFilter> qFilters = filterParameter.getQFilters();
                    qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), org.getLong("id"), costAccountObj.getLong("id")));
                }
            }
        });
            // 成本中心组
        BasedataEdit costCenterGroup = this.getControl("costcentergroup");
        // Shows only groups of the chosen org that are in effect at the moment the picker opens.
        // That means effectdate <= now and expdate > now, so a group expiring exactly now is
        // excluded.
        costCenterGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "EcaCostSumRptPlugin_0", "macc-eca", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                Long acctOrgId = org.getLong("id");
                qFilters.add(new QFilter("org","=",acctOrgId));
                Date date = new Date();
                QFilter dateFilter = new QFilter("effectdate", "<=", date);
                dateFilter.and("expdate", ">",date);
                qFilters.add(dateFilter);
            }
        });
            // 成本中心
        MulBasedataEdit mulCostCenter = this.getControl("mulcostcenter");
        // Cost centers must have orgduty 4 and belong to the chosen accounting org. If a group is
        // chosen and has members, the list is further limited to those ids. A group with no
        // members adds no id filter, so every cost center of the org stays visible.
        mulCostCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "EcaCostSumRptPlugin_0", "macc-eca", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
                QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(showOrgDutyFilter);
                qFilters.add(calorgsFilter);
                DynamicObject costCenterGroupObj = this.getModel().getDataEntity().getDynamicObject("costcentergroup");
                if (costCenterGroupObj != null) {
                    List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupObj.getLong("id"));
                    if (!CadEmptyUtils.isEmpty(costCenterIds)) {
                        QFilter idFilter = new QFilter("id", "in", costCenterIds);
                        qFilters.add(idFilter);
                    }
                }
            }
        });
            // 项目号
        MulBasedataEdit mulProjectNumber = this.getControl("mulprojectnumber");
        // Builds one ANDed filter over cost objects and resolves it to project ids through
        // CostObjectHelper. When both a group and picked cost centers are set, both "in"
        // conditions apply, so only their intersection counts.
        mulProjectNumber.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "EcaCostSumRptPlugin_0", "macc-eca", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                DynamicObject costCenterGroupObj = this.getModel().getDataEntity().getDynamicObject("costcentergroup");
                if (costCenterGroupObj != null) {
                    List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupObj.getLong("id"));
                    if (!CadEmptyUtils.isEmpty(costCenterIds)) {
                        QFilter idFilter = new QFilter("costcenter", "in", costCenterIds);
                        orgFilter.and(idFilter);
                    }
                }
                DynamicObjectCollection costCenterObj = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
                if (costCenterObj != null && costCenterObj.size() > 0) {
                    // Each row of a multi-select base data field holds the referenced record under
                    // "fbasedataid", so the id is read through it.
                    List<Long> costCenterIds = costCenterObj.stream().map(costcenter -> costcenter.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());
                    QFilter idFilter = new QFilter("costcenter", "in", costCenterIds);
                    orgFilter.and(idFilter);
                }
                // Keeps only cost objects that carry a project (projectnumber > 0) before
                // collecting their project ids into the picker filter.
                orgFilter.and(new QFilter("projectnumber", ">", 0L));
                List<Long> ids = CostObjectHelper.getProjectNumberIds(orgFilter);
                QFilter idFilter = new QFilter("id", "in", ids);
                qFilters.add(idFilter);
            }
        });
        // Registers the bill number text field for clicks, so that click() can open the bill
        // selection page instead of taking typed text.
        this.addClickListeners(new String[]{"mulsrcbillnumber"});
        // 增加穿透监听事件
        ReportList control = this.getView().getControl("reportlistap");
        // Every hyperlink click in the report grid is routed to hyperLinkBillNoClick with the
        // clicked field and row.
        control.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                EcaCostSumRptPlugin.this.hyperLinkBillNoClick(evt);
            }
        });
    }

    /**
     * Derives the drill-down target from the clicked field key, the row data and the filter of the
     * query that produced the grid, then opens the cost detail report.
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        String keyValue = evt.getFieldName();
        CostDetailItemParam param = new CostDetailItemParam();
        ReportList rptList = (ReportList)evt.getSource();
        DynamicObject row = rptList.getReportModel().getRowData(evt.getRowIndex());

        FilterInfo filterInfo =
                rptList.getReportModel().getReportQueryParam().getFilter();

        // sumrow tells detail rows (0) from summary rows; only detail rows pass a single cost
        // center below.
        int sumrow = row.getInt("sumrow");
        // A key ending in "total" is a sum-column link. The key is then cut twice: five characters
        // come off to drop "total", and five more to get the element prefix. Example: "abcdeamtsw"
        // gives prefix "abcde" with isSW true. "abcde12345total" gives isSumLink true and
        // keyValueSub "abcde12345", which does not end with "sw", so the prefix is "abcde" and
        // isSW is false.
        Boolean isSumLink = keyValue.endsWith("total");
        param.setIsSumLink(isSumLink);
        Boolean isSW=Boolean.FALSE;
        String keyValueSub= isSumLink ? keyValue.substring(0, keyValue.length() - 5):keyValue;
        if(keyValueSub.endsWith("sw")) isSW=Boolean.TRUE;

        //成本项目，根据穿透的字段先缩5个，是合计穿透需要缩10个
        String subelementNumber= isSumLink ? keyValue.substring(0, keyValue.length() - 10):keyValue.substring(0, keyValue.length() - 5);
        param.setIsSumLink(isSumLink);
        // 服务成本明细表单的标识
        String formId = "eca_costdetailitemrpt";
        // 核算组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        // 成本账簿
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        // 会计期间
        DynamicObject period = filterInfo.getDynamicObject("period");
        // 计算基准
        String calBasis = filterInfo.getString("qcalbasis");
        // 单据编号
        String mulsrcbillnumber = (String) this.getModel().getValue("mulsrcbillnumber");
        // 计算范围code
        String calrangeValues = (String) this.getModel().getValue("calrangevalues_tag");

        // Org, cost book, currency, period and calculation basis come from the FilterInfo of the
        // executed query. The bill numbers and range are read from the current form model instead.
        param.setOrgId(org.getLong("id"));
        param.setCostAccountId(costaccount.getLong("id"));
        //币别
        DynamicObject currency = filterInfo.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        // Defaults to the single queried period; project sum links may replace it with a wider set
        // below.
        param.setPeriodIds(Sets.newHashSet(period.getLong("id")));
        param.setCalbasis(calBasis);
        param.setCalrange(calrangeValues);
        param.setSrcBillNumbers(mulsrcbillnumber);

        //项目号查询获取项目期间
        if(calBasis.equals("projectnumber")){
            // For project basis, the row's calbasis column holds the project number. It is looked
            // up in bd_project by number to get the project id.
            String projectNumber = row.getString("calbasis");
            if(!CadEmptyUtils.isEmpty(projectNumber)){
                QFilter numberQFilter = new QFilter("number", "=",projectNumber);
                DynamicObject projectDy = QueryServiceHelper.queryOne("bd_project", "id", numberQFilter.toArray());
                if(projectDy != null){
                    long projectId = projectDy.getLong("id");
                    param.setProjectNumberIds(Collections.singletonList(projectId));
                    // On a sum link, the period set widens to every period in which the project's
                    // cost object has an opening record or a carry bill.
                    if(isSumLink){//是合计穿透
                        QFilter idQFilter = new QFilter("projectnumber", "=",projectId);
                        idQFilter.and("biztype", "=","SP");
                        idQFilter.and("org","=",org.getLong("id"));
                        //后续查询所有该项目所有期初和结存时间
                        DynamicObject costObject = QueryServiceHelper.queryOne("cad_costobject", "id", idQFilter.toArray());
                        if(costObject != null) {
                            //查询所有成本对象的期初
                            QFilter qFilter = new QFilter("costobject", "=", costObject.getLong("id"));
                            DataSet initDs = QueryServiceHelper.queryDataSet("getInit", "eca_init",
                                    "entryentity.period as period", qFilter.toArray(), null);
                            //所有成本对象的结存
                            QFilter cFilter = new QFilter("entryentity.costobject", "=", costObject.getLong("id"));
                            DataSet carryDs = QueryServiceHelper.queryDataSet("getcarry", "eca_costcarrybill",
                                    "period", cFilter.toArray(), null);
                            // Unions the period columns of both queries; the HashSet removes
                            // periods that appear in both.
                            initDs = initDs.union(carryDs);
                            Set<Long> periodIds = new HashSet<>(12);
                            initDs.forEach(s -> periodIds.add(s.getLong("period")));
                            // Both datasets are closed once their periods have been copied into
                            // the set.
                            initDs.close();
                            carryDs.close();
                            // An empty result leaves the queried period in place, so the detail
                            // report never gets an empty period set from this branch.
                            if(!CadEmptyUtils.isEmpty(periodIds)){
                                param.setPeriodIds(periodIds);
                            }
                        }
                    }
                }
            }
        }
        // When the grid shows cost center groups, the drill-down is limited to the clicked row's
        // group.
        Boolean showCCGroup = (Boolean) this.getModel().getValue("showccgroup");
        if (showCCGroup) {
            param.setCostCenterGroupId(row.getLong("costcentergroup.id"));
        }

        Boolean showCostCenter = (Boolean) this.getModel().getValue("showcostcenter");
        // Summary rows span several cost centers, so a cost center filter is set only on detail
        // rows (sumrow 0) and only when that column is shown.
        if (showCostCenter && sumrow == 0) {
            param.setCostCenterIds(Sets.newHashSet(row.getLong("costcenter.id")));
        }
        // The element id is read from the row column named by the prefix plus "idsw" or "idsp".
        // Example: prefix "abcde" with isSW true reads "abcdeidsw".
        String subelementIdKey = isSW?subelementNumber+"idsw":subelementNumber+"idsp";
        Long subelementId = row.getLong(subelementIdKey);
        param.setSubElementIds(Sets.newHashSet(subelementId));
        // 打开服务成本明细表
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(formId);
        // The whole drill-down parameter travels as JSON, keyed by CostDetailItemParam's class
        // name.
        showParameter.setCustomParam(CostDetailItemParam.class.getName(), SerializationUtils.toJsonString(param));
        // Flags the opened report as reached through a hyperlink.
        showParameter.setCustomParam("isHyperLink", "isHyperLink");
        // The detail report is opened with rights already granted through setHasRight(true).
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only a click on the bill number TextEdit opens the selection page; other clicks just
        // reach the base handler.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit)evt.getSource();
            if ("mulsrcbillnumber".equalsIgnoreCase(textEdit.getKey())) {
                this.showSrcBillNumberSelectPage();
            }
        }
    }
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "EcaCostSumRptPlugin_3", "macc-eca", new Object[0]);
        String checkType = ResManager.loadKDString("服务成本汇总表查询", "EcaCostSumRptPlugin_4", "macc-eca", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "eca_costsumrpt", getModel());
    }

    /**
     * 按单据编号过滤时，打开单据选择页面
     */
    private void showSrcBillNumberSelectPage() {
        // Without an org it only shows a tip. Otherwise it gathers the cost center ids of the
        // chosen group and of the picked cost centers into one list, without removing duplicates.
        // The list may be empty when neither is set.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "EcaCostSumRptPlugin_0", "macc-eca", new Object[0]));
        } else {
            List<Long> costCenterIdList = Lists.newArrayList();
            DynamicObject costCenterGroupObj = this.getModel().getDataEntity().getDynamicObject("costcentergroup");
            if (costCenterGroupObj != null) {
                List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupObj.getLong("id"));
                if (!CadEmptyUtils.isEmpty(costCenterIds)) {
                    costCenterIdList.addAll(costCenterIds);
                }
            }

            DynamicObjectCollection costCenterObj = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
            if (costCenterObj != null && costCenterObj.size() > 0) {
                List<Long> costCenterIds = costCenterObj.stream().map(costcenter -> costcenter.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                if (!CadEmptyUtils.isEmpty(costCenterIds)) {
                    costCenterIdList.addAll(costCenterIds);
                }
            }

            // Opens the bill selection form as a modal, passing the org id and the gathered cost
            // center ids.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("eca_srcbillnumber");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("orgId", org.get("id"));
            fsp.setCustomParam("costCenterIds", costCenterIdList);
            // The action id "getSrcbillnumber" must match the case in closedCallBack, or the
            // selection is dropped.
            fsp.setCloseCallBack(new CloseCallBack(this, "getSrcbillnumber"));
            this.getView().showForm(fsp);
        }
    }

    /**
     * 来源单据选择页面的返回操作
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch(actionId) {
            case "getSrcbillnumber":
                // The selection comes back as one string. An empty result, such as a closed
                // dialog, leaves both fields unchanged.
                String selectData = (String)evt.getReturnData();
                if (CadEmptyUtils.isEmpty(selectData)) {
                    return;
                }

                String selectDataValue = selectData;
                // Only the visible field is cut to 1024 characters. Example: a 1500-character
                // result shows its first 1024 in mulsrcbillnumber, while all 1500 go into
                // calrangevalues_tag, which the query and drill-down use as the range.
                if (selectData.length() > 1024) {
                    selectDataValue = selectData.substring(0, 1024);
                }

                this.getModel().setValue("mulsrcbillnumber", selectDataValue);
                this.getModel().setValue("calrangevalues_tag", selectData);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults the org first. The cost book, period and currency are defaulted only when no
        // cost book is set yet, so a present book is kept. setQcalBasis then syncs field
        // visibility to the basis.
        setOrg();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if(costAccount == null){
            setCostAccount();
            setPeriodAndCurrency();
        }
        setQcalBasis();
    }

    /**
     * 计算基准选项与单据编号、项目号输入框的显示隐藏
     */
    private void setQcalBasis () {
        // The "srcbillnumber" basis shows the bill number field; any other value, null included,
        // shows the project field. The hidden field is cleared, and the range tag is reset to ""
        // on every call, so switching basis drops any chosen bills.
        String calBasis = (String)this.getModel().getValue("qcalbasis");
        if ("srcbillnumber".equals(calBasis)) {
            this.getView().setVisible(true, new String[]{"mulsrcbillnumber"});
            this.getView().setVisible(false, new String[]{"mulprojectnumber"});
            this.getModel().setValue("mulprojectnumber", null);
        } else {
            this.getView().setVisible(false, new String[]{"mulsrcbillnumber"});
            this.getView().setVisible(true, new String[]{"mulprojectnumber"});
            this.getModel().setValue("mulsrcbillnumber", null);
        }
        this.getModel().setValue("calrangevalues_tag", "");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch(propertyName) {
            // A new org clears every field that depends on it through setOther, then defaults the
            // org's cost book.
            case "org":
                this.setOther();
                this.setCostAccount();
                break;
            // A new cost book resets the period to its current period and reloads the currency.
            case "costaccount":
                this.setPeriodAndCurrency();
                break;
            // Cost centers, bills and projects were picked under the old group's filter, so a
            // group change clears them and the range tag.
            case "costcentergroup":
                this.getModel().setValue("mulcostcenter", null);
                this.getModel().setValue("mulsrcbillnumber", null);
                this.getModel().setValue("mulprojectnumber", null);
                this.getModel().setValue("calrangevalues_tag", "");
                break;
            // Bills and projects depend on the picked cost centers, so they are cleared along with
            // the range tag.
            case "mulcostcenter":
                this.getModel().setValue("mulsrcbillnumber", null);
                this.getModel().setValue("mulprojectnumber", null);
                this.getModel().setValue("calrangevalues_tag", "");
                break;
            case "qcalbasis":
                this.setQcalBasis();
                break;
            default:
                break;
        }

    }
    //导出权限校验
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // With no org set, no permission check runs and the operation goes ahead.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        // Export needs the export permission for the chosen org in this app; without it the user
        // sees an error and the operation is cancelled.
        if ("exportexcel".equals(operateKey)) {
            //服务成本汇总表的业务对象，导出功能对应的功能点编码：4730fc9f000004ae
            if (!PermItemCheckHelper.isPerm("eca_costsumrpt", "4730fc9f000004ae",
                    this.getView().getFormShowParameter().getAppId(), org.getLong("id"))) {
                getView().showErrorNotification(ResManager.loadKDString("无“服务成本汇总表”的“导出”权限，请联系管理员。", "EcaCostSumRptPlugin_5", "macc-eca", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Requires org, cost book, currency and period. The bill basis also needs a non-empty full
        // range tag, and the project basis at least one project. Only after these checks is the
        // query parameter built and stored under EcaCostSumParam's class name.
        super.verifyQuery(queryParam);

        // 「核算组织、成本账簿、币别、会计期间」
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "period");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("有必填内容未填写。", "EcaCostSumRptPlugin_6", "macc-eca", new Object[0]));
            return false;
        }
        String calBasis = (String)this.getModel().getValue("qcalbasis");
        if ("srcbillnumber".equals(calBasis)) {
            String calrange = (String) this.getModel().getValue("calrangevalues_tag");
            if(CadEmptyUtils.isEmpty(calrange)){
                this.getView().showTipNotification(ResManager
                        .loadKDString("有必填内容未填写。", "EcaCostSumRptPlugin_6", "macc-eca", new Object[0]));
                return false;
            }
        }
        if ("projectnumber".equals(calBasis)) {
            DynamicObjectCollection projectnumbers = (DynamicObjectCollection) this.getModel().getValue("mulprojectnumber");

            if(CadEmptyUtils.isEmpty(projectnumbers)){
                this.getView().showTipNotification(ResManager
                        .loadKDString("有必填内容未填写。", "EcaCostSumRptPlugin_6", "macc-eca", new Object[0]));
                return false;
            }
        }
        EcaCostSumParam pram = this.buildEcaCostSumParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(EcaCostSumParam.class.getName(), pram);
        return true;
    }

    /**
     * Assumes that org, cost book, currency and period are set, which verifyQuery checks first.
     * Multi-select fields are mapped to id lists through "fbasedataid", and the display flags are
     * copied as read from the model.
     */
    private EcaCostSumParam buildEcaCostSumParam(DynamicObject dataEntity) {
        EcaCostSumParam param = new EcaCostSumParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        param.setOrgId(org.getLong("id"));
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        param.setCostAccountId(costAccount.getLong("id"));
        //币别
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        DynamicObject period = dataEntity.getDynamicObject("period");
        param.setPeriodId(period.getLong("id"));

        DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
        if(costCenterGroup != null){
            param.setCostCenterGroupId(costCenterGroup.getLong("Id"));
        }

        DynamicObjectCollection costcenters = (DynamicObjectCollection) this.getModel().getValue("mulcostcenter");
        if(costcenters != null){
            param.setCostCenterIds(costcenters.stream().map(costcenter -> costcenter.getDynamicObject("fbasedataid")
                    .getLong("id")).collect(Collectors.toList()));
        }

        String calBasis = (String) this.getModel().getValue("qcalbasis");
        param.setCalBasis(calBasis);

        String mulsrcbillnumber = (String) this.getModel().getValue("mulsrcbillnumber");
        param.setSrcBillNumbers(mulsrcbillnumber);

        String calrange = (String) this.getModel().getValue("calrangevalues_tag");
        param.setCalRange(calrange);

        DynamicObjectCollection projectnumbers = (DynamicObjectCollection) this.getModel().getValue("mulprojectnumber");
        if(projectnumbers != null){
            param.setProjectNumberIds(projectnumbers.stream().map(projectnumber -> projectnumber.getDynamicObject("fbasedataid")
                    .getLong("id")).collect(Collectors.toList()));
        }

        String biztype = (String) this.getModel().getValue("biztype");
        param.setBizType(biztype);

        Boolean showSumQty = (Boolean)this.getModel().getValue("showsumqty");
        param.setShowSumQty(showSumQty);

        Boolean showCCGroup = (Boolean)this.getModel().getValue("showccgroup");
        param.setShowCCGroup(showCCGroup);

        Boolean showCostCenter = (Boolean)this.getModel().getValue("showcostcenter");
        param.setShowCostCenter(showCostCenter);

        Boolean showQty = (Boolean)this.getModel().getValue("showqty");
        param.setShowQty(showQty);

        Boolean showBehavior = (Boolean)this.getModel().getValue("showbehavior");
        param.setShowBehavior(showBehavior);

        return param;
    }

    /**
     * Clears every field that depends on the org: group, cost centers, cost book, period,
     * currency, projects, bill numbers and the range tag.
     */
    private void setOther () {
        this.getModel().setValue("costcentergroup", null);
        this.getModel().setValue("mulcostcenter", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("period", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("mulprojectnumber", null);
        this.getModel().setValue("mulsrcbillnumber", null);
        this.getModel().setValue("calrangevalues_tag", null);
    }

    /**
     * Fills the org only when it is empty, and only with the request's current org. That org must
     * have function "10" and be in the list of orgs the user may account for; otherwise the field
     * stays empty.
     */
    private void setOrg () {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            Long orgId = RequestContext.get().getOrgId();
            //查看当前组织是否有会计职能
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());  //拥有核算权的组织
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }
    }

    /**
     * Picks the org's cost book for this app. A result of 0 is treated as no book and clears the
     * field; the view is refreshed either way.
     */
    private void setCostAccount () {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }

        this.getView().updateView("costaccount");
    }

    /**
     * When there is no cost book, or the book has no current period, both period and currency are
     * cleared. Otherwise the period becomes the current one and the currency comes from
     * CurrencyHelper for the book.
     */
    private void setPeriodAndCurrency () {
        DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
        } else {
            Long costAccountId = costAccountObj.getLong("id");
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if (curPeriod == null) {
                this.getModel().setValue("period", null);
                this.getModel().setValue("currency", null);
            } else {
                Long currentPeriodId = curPeriod.getLong("id");
                this.getModel().setValue("period", currentPeriodId);
                this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
            }
        }
    }
    /**
     * 重写创建新数据事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Rebuilds the common filter grid's columns and keeps only those that filterGrid accepts,
        // so report-only and result columns are not offered as filter conditions.
        super.afterCreateNewData(e);
        // 获取通用过滤表格
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // 重新赋值
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());

        // 过滤掉不需要作为过滤条件的字段
        String fieldName = null;
        // Holds the top-level field names that must never show as filter columns; a column is
        // matched on its part before the first dot.
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("sumrow");
        removedPros.add("qty");
        removedPros.add("amt");
        removedPros.add("totalamt");
        removedPros.add("alltotalamt");
        removedPros.add("costbehavior");
        removedPros.add("biztype");
        removedPros.add("calbasis");
        removedPros.add("mulprojectnumber");
        removedPros.add("mulsrcbillnumber");
        removedPros.add("costcenternumber");
        removedPros.add("subelementname");
        removedPros.add("subelementnumber");
        removedPros.add("ccgroupnumber");
        removedPros.add("costcentername");

        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName, removedPros)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 判断是否保留FilterGrid中的该列
     * @param fieldName 要判断的字段名称
     * @param removedPros 要去除的字段名称
     * @return 结果
     */
    private boolean filterGrid(String fieldName, Set<String> removedPros) {
        // Keeps a column only if its first dotted part is not in the removed set and it is not a
        // longnumber or fullname subfield. Example: "costcenter.name" is kept,
        // "costcenter.longnumber" is dropped, and "sumrow" is dropped.
        String[] split = fieldName.split("\\.");
        return !removedPros.contains(split[0]) && !fieldName.contains(".longnumber") && !fieldName.contains(".fullname");
    }
}
