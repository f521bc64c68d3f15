/*
 * Drives the list page of work-hours fee collection bills. A toolbar click either starts an import
 * of work-hours fees or opens the list of collection reports. The import checks cost centers, cost
 * object rules, calculation dimensions, collection configs and the current period, then calls a
 * remote business service under a progress dialog. The service response is stored as JSON in the
 * page cache under "responseInfo" and read back later by closedCallBack and then confirmCallBack,
 * so both depend on the import having written it. A successful audit pushes the audited bills into
 * "eca_costcarrybill" inside a transaction, and opening or creating a bill is gated on the
 * selected org, the cost book and the new permission.
 */
package kd.macc.eca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.business.config.service.CommonCollConfigService;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MsgUtils;
import kd.macc.eca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 工时费用归集单
 *
 */
public class WorkHoursFeeListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Action id given to the progress dialog's CloseCallBack; closedCallBack matches on it to
     * handle the import result.
     */
    private static final String closeBack_importResult = "importResult";
    private static final Log logger = LogFactory.getLog(WorkHoursFeeListPlugin.class);

    /**
     * This and the next three overrides only delegate to the base plugin, so filter handling comes
     * entirely from BaseOrgAndCostAccountListPlugin.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();

        // Switching on a null String throws NullPointerException, so the item key must be set;
        // keys other than the two listed do nothing.
        switch (itemkey) {
            case "sysimportcover":
                manuBillImport();
                break;
            case "colreport":
                viewColReport();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the "cad_colreport" list for the app, the first cached org and the work-hours fee
     * collection object; it returns silently when no org is cached.
     */
    private void viewColReport() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("cad_colreport", true, 1, false);
        List<Object> orgCache = this.getOrgCache();
        if (CadEmptyUtils.isEmpty(orgCache)) {
            return;
        }
        // Only the first cached org is used, and the cache entry is expected to hold the id as a
        // String.
        String acctOrgId = (String) orgCache.get(0);
        listShowParameter.setCustomParam("appnum", getView().getFormShowParameter().getAppId());
        listShowParameter.setCustomParam("org", acctOrgId);
        listShowParameter.setCustomParam("colobj", CollectObjectEnum.WORKHOURS_FEE.getObj());
        listShowParameter.setCaption(ResManager.loadKDString("工时费用归集报告", "WorkHoursFeeListPlugin_5", "macc-eca", new Object[0]));
        getView().showForm(listShowParameter);
    }


    /**
     * Gathers cost centers, rules, dimensions, configs and the period on the UI thread, stopping
     * with a tip at the first missing piece, then runs the service call in a progress dialog.
     */
    private void manuBillImport() {
        try {
            List<Object> orgCache = this.getOrgCache();
            String costaccount = this.getPageCache().get("costaccount");
            String costcenter = getPageCache().get("mulcostcenter");

//            输入参数
            List<Long> costCenters = new ArrayList<>(10);
            // With no cached org or no cost book, the whole import is skipped without any message.
            if (!CadEmptyUtils.isEmpty(orgCache) && costaccount != null) {
                long orgId = Long.parseLong((String) orgCache.get(0));
                List<String> costCenterMultiSelect = new ArrayList<>(10);
                if (!CadEmptyUtils.isEmpty(costcenter)) {
                    // "mulcostcenter" holds a JSON array of cost center id strings from the
                    // multi-select filter.
                    costCenterMultiSelect = SerializationUtils.fromJsonString(costcenter, List.class);
                }
//                    选择了多个成本中心
                if (!CadEmptyUtils.isEmpty(costCenterMultiSelect) && costCenterMultiSelect.size() > 1) {
                    costCenterMultiSelect.forEach(p -> costCenters.add(Long.parseLong(p)));
                } else {
//                    未选择成本中心，获取成本中心用于校验对象计算规则
                    List<ComboItem> costCenterComboItemListBy = this.getCostCenterComboItemListBy(String.valueOf(orgId));
                    if (!CadEmptyUtils.isEmpty(costCenterComboItemListBy)) {
                        for (ComboItem comboItem : costCenterComboItemListBy) {
                            costCenters.add(Long.parseLong(comboItem.getValue()));
                        }
                    }
                }
//               用于校验核算组织+核算成本中心是否有成本核算对象规则
                Map<String, DynamicObject> objRules = CostObjectHelper.getCostObjectRulesMap(orgId, costCenters);
                // With no rule for the org and its cost centers there is nothing to collect
                // against, so the import stops here.
                if (CadEmptyUtils.isEmpty(objRules)) {
                    getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的成本核算对象规则。", "WorkHoursFeeListPlugin_0", "macc-eca", new Object[0]), "PlannedOutputBillListPlugin_17"));
                    return;
                }
//              用于传递，目前归集读规则来提交归集对象维度
                Set<Long> calDimensionIds = new HashSet<>(16);
                // With exactly one cost center, the first rule met in the map's iteration that
                // either names that center or has costcenter "0" supplies the only dimension and
                // ends the loop. With several centers, neither break fires and every rule's
                // dimension is added; the set collapses duplicates. Example: centers [101, 102]
                // and rules with dimensions 7, 7, 9 give {7, 9}.
                for (Map.Entry<String, DynamicObject> rule : objRules.entrySet()) {
                    DynamicObject value = rule.getValue();
                    String costCenter = value.getString("costcenter");
                    if (costCenters.size() == 1 && !costCenter.equals("0")
                            && costCenters.get(0).equals(Long.valueOf(costCenter))) {
//                            只选择了一个成本中心，且物料范围下成本中心不为适用该核算组织下所有成本中心，则选择对应匹配的
                        calDimensionIds.add(value.getLong("costcalcdimension"));
                        break;
                    }
                    if (costCenters.size() == 1 && costCenter.equals("0")) {
//                            只选择了一个成本中心，且物料范围下成本中心为适用该核算组织下所有成本中心，选择该行
                        calDimensionIds.add(value.getLong("costcalcdimension"));
                        break;
                    }
//                            其他情况，直接选择
                    calDimensionIds.add(value.getLong("costcalcdimension"));
                }
                // Falls back to "eca" when the form was shown without an app id.
                String appNum = getView().getFormShowParameter().getAppId() == null ? "eca" : getView().getFormShowParameter().getAppId();
                // Collection configs are filtered by org, the collected dimensions and the
                // "eca_workhoursfee" entity; the null argument leaves the second filter unset.
                List<DynamicObject> collConfigs = CommonCollConfigService.getCollConfigs(orgId, null, calDimensionIds, "eca_workhoursfee", appNum);
                if (CadEmptyUtils.isEmpty(collConfigs)) {
                    getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("没有可用的工时费用归集方案。", "WorkHoursFeeListPlugin_1", "macc-eca", new Object[0]), "PlannedOutputBillListPlugin_18"));
                    return;
                }
                // The cost book id from the page cache must be numeric; the current period belongs
                // to that book.
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(Long.parseLong(costaccount));
                if (currentPeriod == null) {
                    getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("成本账簿没有可用的当前期间。", "WorkHoursFeeListPlugin_2", "macc-eca", new Object[0]), "PlannedOutputBillListPlugin_18"));
                    return;
                }
                long currentPeriodId = currentPeriod.getLong("id");

                // One random id ties together the progress dialog, the service's progress reports
                // and the error shown by ProgressHelper.showError.
                String progressId = UUID.randomUUID().toString();
                // The lambda writes "responseInfo" to the page cache even when the service throws,
                // because the write comes after the catch. Once the dialog closes, closedCallBack
                // therefore always finds the latest result.
                ProgressHelper.excute(getView(), progressId, ResManager.loadKDString("引入数据", "WorkHoursFeeListPlugin_3", "macc-eca", new Object[0]), () -> {
                    Map<String, String> responseInfo = new HashMap<>(2);
                    try {
                        // The arguments are passed in this order: org, cost book, current period,
                        // cost center list, current app number and progress id. The reply is cast
                        // to a map of message type and text.
                        responseInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "eca", "WorkHoursFeeService", "importWorkHoursFee", new Object[]{orgId, Long.parseLong(costaccount), currentPeriodId, costCenters, AppIdHelper.getCurAppNum(getView()), progressId});

                    } catch (Exception e) {
                        // Both the raw exception text and a localized "import failed" message go
                        // into the same "error" entry of the response map.
                        MsgUtils.putMsg2Map("error", e.toString(), responseInfo);
                        MsgUtils.putMsg2Map("error", String.format(ResManager.loadKDString("引入失败：%s", "WorkHoursFeeListPlugin_4", "macc-eca", new Object[0]), e.toString()), responseInfo);
                        ProgressHelper.showError(progressId, e.getMessage());
                    }
                    String responseInfoStr = SerializationUtils.toJsonString(responseInfo);
                    this.getPageCache().put("responseInfo", responseInfoStr);
                }, new CloseCallBack(this.getClass().getName(), closeBack_importResult));
            }
        } catch (Exception ex) {
            // Logs the failure and rethrows it, so the platform still reports the error to the
            // user.
            logger.error("从内部系统引入报错：", ex);
            throw ex;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
//            工时费用引入的处理
            case closeBack_importResult:
                // "billlistap" is the bill list control that gets refreshed once the import result
                // is shown.
                BillList billList = this.getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // If no response was cached, there is nothing to show and the callback ends.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);

                // A "confirm" response refreshes the list first and then asks whether to open the
                // collection report. The "showReport" callback id routes the answer to
                // confirmCallBack.
                if ("confirm".equals(responseInfo.get("type"))) {
                    billList.refresh();
                    this.getView().showConfirm(responseInfo.get("msg"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("showReport", this));
                    break;
                }

                // Every other response type is shown and the list refreshed through MsgUtils.
                MsgUtils.showMsgAndRefresh(responseInfo, this.getView(), billList);
                break;

        }
    }


    /**
     * Acts only when the result equals MessageBoxResult.Yes. It rereads "responseInfo" from the
     * page cache to get the report id, so it relies on the import response still being cached.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case "showReport":
                    String responseInfoStr = this.getPageCache().get("responseInfo");
                    if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                        return;
                    }
                    Map<String, String> responseInfo = SerializationUtils.fromJsonString(responseInfoStr, Map.class);
                    // "colReportId" is taken from the service response; if the key is absent, a
                    // null id is passed on.
                    showColReport(responseInfo.get("colReportId"));
                    break;
            }

        }
    }

    /**
     * Opens one "cad_colreport" bill by id in a new main tab, unlike viewColReport, which opens
     * the report list.
     */
    private void showColReport(String colReportId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("cad_colreport");
        billShowParameter.setCustomParam("id", colReportId);
        billShowParameter.setCaption(ResManager.loadKDString("工时费用归集报告", "WorkHoursFeeListPlugin_5", "macc-eca", new Object[0]));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // A bill form opens only after both an org and a cost book are selected; otherwise it is
        // cancelled with a tip.
        BillShowParameter bsp = e.getParameter();
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costaccount = this.getPageCache().get("costaccount");
        // This reads the single "costcenter" cache entry, not the "mulcostcenter" entry used by
        // the import.
        String costcenter = this.getPageCache().get("costcenter");
        if (CadEmptyUtils.isEmpty(acctOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WorkHoursFeeListPlugin_6", "macc-eca", new Object[0]));
            e.setCancel(true);
            return;
        }
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WorkHoursFeeListPlugin_7", "macc-eca", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The raw JSON org value is passed as is, and the first element of the parsed list is
        // passed again as "orgId".
        bsp.setCustomParam(ORG_FIELD, acctOrg);
        if (!StringUtils.isEmpty(acctOrg)) {
            List<Object> orgList = SerializationUtils.fromJsonString(acctOrg, List.class);
            if (orgList != null && !orgList.isEmpty()) {
                bsp.setCustomParam("orgId", orgList.get(0));
            }
        }
        bsp.setCustomParam("costaccount", costaccount);
        bsp.setCustomParam("costcenter", costcenter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only a successful "audit" triggers the automatic push; other operations keep the base
        // behaviour.
        if ("audit".equals(operateKey)) {
            if (e.getOperationResult().isSuccess()) {
                // Rows are built only from the pk ids that passed the audit, so bills that failed
                // the audit are never pushed.
                List<ListSelectedRow> selectedRows = new ArrayList<>(e.getOperationResult().getSuccessPkIds().size());
                for (Object workHoursId : e.getOperationResult().getSuccessPkIds()) {
                    selectedRows.add(new ListSelectedRow(workHoursId));
                }
                PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber("eca_workhoursfee");
                pushArgs.setTargetEntityNumber("eca_costcarrybill");
                // Rights are treated as already granted for the push, and a conversion report is
                // built so that per-bill failures can be read back.
                pushArgs.setHasRight(true);
                pushArgs.setBuildConvReport(true);
                pushArgs.setSelectedRows(selectedRows);

                // TX.required joins a current transaction or starts one. An exception marks it for
                // rollback and is rethrown, while an unsuccessful push result only shows a tip.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                        if (!pushResult.isSuccess()) {
                            StringBuilder errMessage = pushErrorMsgHandle(pushResult);
                            getView().showTipNotification(String.format(ResManager.loadKDString("自动下推失败：%s。", "WorkHoursFeeListPlugin_9", "macc-eca", new Object[0]), errMessage));
                        }
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * The overall push message comes first, followed by each failed bill's message with no
     * separator between them; each bill message is also logged.
     */
    private StringBuilder pushErrorMsgHandle(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                String billMessage = billReport.getFailMessage();
                logger.error(billMessage);
                errMessage.append(billMessage);
            }
        }
        return errMessage;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        // The event source is cast to FormOperate to read the operation key; a source of another
        // type would throw ClassCastException.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();

        // Only "new" is checked here; other operation keys pass through after the base plugin's
        // checks.
        switch (operateKey) {
            case "new":

                // The "new" operation is cancelled when the current user lacks new permission on
                // "eca_workhoursfee".
                boolean flag = PermissionServiceHelper
                        .hasNewPermission(
                                RequestContext.get().getCurrUserId(), "eca", "eca_workhoursfee");
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“工时费用归集单”的“新增”操作的功能权限。", "WorkHoursFeeListPlugin_8", "macc-eca", new Object[0]));
                    e.setCancel(true);
                }
                break;
        }
    }
}
