/*
 * Backs the work-hour rate list. A chosen period is turned into a date-overlap filter on the
 * effective and expiry dates. A bill can only be opened once an org and a cost account have been
 * chosen, and these are passed to the edit form as custom parameters. Creating a new bill is
 * blocked without the new permission.
 */
package kd.macc.eca.formplugin.price;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 工费价目表列表插件
 */
public class WorkHoursRateListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Every period.id filter is removed, because the list is filtered by dates rather than by
     * period. A valid period is replaced by an overlap test: with a period from the 1st to the
     * 31st, rows whose effective date is on or before the 31st and whose expiry date is on or
     * after the 1st are kept, as are rows where both dates are null.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        QFilter effectDateQf = null;
        while (iterator.hasNext()){
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            Object val = qFilter.getValue();
            if ("period.id".equals(property)){
                // A null period value becomes 0, and 0 or a negative id is dropped without adding
                // a date filter.
                Long periodId = val == null ? 0L : Long.parseLong(val.toString());
                if (null!=val && periodId>0){
                    Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(periodId));
                    QFilter dateQFilter = new QFilter("effectdate","<=", dateByPeriod.get("enddate")).and(new QFilter("expdate",">=", dateByPeriod.get("begindate")));
                    QFilter nullDateQFilter = new QFilter("effectdate","is null", null).and(new QFilter("expdate","is null", null));
                    effectDateQf = dateQFilter.or(nullDateQFilter);
                }
                // Removal happens whether or not a date filter was built, so the raw period
                // condition never reaches the query.
                iterator.remove();
            }
        }
        if (null!=effectDateQf){
            // If several period filters were present, only the last valid one produces the date
            // filter.
            qFilters.add(effectDateQf);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Neither importmftstock nor any other key triggers an action here.
        switch (itemkey) {
            case "importmftstock":
                break;
            default:
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        String acctOrg = this.getPageCache().get(ORG_FIELD);
        String costaccount = this.getPageCache().get("costaccount");
        String costcenter = this.getPageCache().get("costcenter");
        // The org is checked before the cost account, and either one missing cancels opening the
        // bill; the cost center is optional.
        if (CadEmptyUtils.isEmpty(acctOrg)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WorkHoursRateListPlugin_0", "macc-eca", new Object[0]));
            e.setCancel(true);
        } else if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WorkHoursRateListPlugin_1", "macc-eca", new Object[0]));
            e.setCancel(true);
        } else {
            // The cached org is a JSON list. The whole string is passed under ORG_FIELD, and its
            // first element is passed as orgId, which the edit plugin reads when binding data.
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
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                // Only the new operation is checked; without the new permission on
                // eca_workhoursrate, it is cancelled with a tip.
                boolean flag = PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(), "eca", "eca_workhoursrate");
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有“工时费率价目表”的“新增”操作的功能权限。", "WorkHoursRateListPlugin_2", "macc-eca", new Object[0]));
                    e.setCancel(true);
                }
            default:
        }
    }
}
