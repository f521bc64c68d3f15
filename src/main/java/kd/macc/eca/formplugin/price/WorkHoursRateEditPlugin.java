/*
 * Drives the work-hour rate bill form: it narrows the pick lists for cost account, cost center,
 * subelements and work-hour unit, and keeps dependent fields in step as values change. Choosing a
 * header subelement fills the header element, an entry subelement fills its row's element, and a
 * cost account sets the currency from that account's calculation policy. Subelement-to-element
 * links are read from cad_elementdetail. When the form is bound, afterBindData first applies the
 * org, cost center and cost account passed as custom parameters by the list plugin's
 * beforeShowBill. It then sets the currency, the default effective and expiry dates, and the
 * visibility of the trade, role and resource fields, all based on the org.
 */
package kd.macc.eca.formplugin.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 * 工费价目表编辑插件
 */
public class WorkHoursRateEditPlugin extends AbstractBillPlugIn {

    /**
     * Key of the detail entry; the entry-subelement lookup scans it to find subelements already
     * used in other rows.
     */
    public static final String ENTITY_ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costaccount = this.getControl("costaccount");
        // Only cost accounts that have standard costing started for the bill's org can be picked;
        // without an org, the lookup is cancelled with a tip.
        costaccount.addBeforeF7SelectListener((evt) -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            // The org is read when the lookup opens, so the filter always matches the org as
            // currently entered.
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("org");
            if (createorg != null) {
                QFilter costAccountFilter = this.getCostAccountFilter(createorg);
                qFilters.add(costAccountFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WorkHoursRateEditPlugin_0", "macc-eca", new Object[0]));
                evt.setCancel(true);
            }
        });

        BasedataEdit costcenter = this.getControl("costcenter");
        costcenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject)this.getModel().getValue("org");
            if (createorg != null) {
                // Both filters are appended to the existing list filters, so a cost center must
                // match the orgduty value and belong to the bill's accounting org.
                QFilter showorgduty = new QFilter("orgduty", "=", 4L);
                QFilter calorg = new QFilter("accountorg", "=", createorg.getPkValue());
                qFilters.add(showorgduty);
                qFilters.add(calorg);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "WorkHoursRateEditPlugin_0", "macc-eca", new Object[0]));
                evt.setCancel(true);
            }
        });

        BasedataEdit subElementCtrl = this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The element is read at the row the event reports; if it is empty, no filter is set
            // and every subelement stays selectable.
            DynamicObject element = (DynamicObject) this.getModel().getValue("element", beforeF7SelectEvent.getRow());
            if(element != null) {
                // setFilter replaces the list filter with the element's subelement ids; an element
                // with no detail rows yields an empty id set.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getSubElement(element.getLong("id"))));
            }
        });

        BasedataEdit attaSubElementCtrl = this.getControl("entrysubelement");
        attaSubElementCtrl.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_ENTRY);
            // Collects the subelement of every entry row, including the row being edited, so each
            // subelement can appear in only one row.
            Set<Long> attaSubelemenIds = entryEntity.stream().
                    map((DynamicObject s) -> s.getLong("entrysubelement.id"))
                    .collect(Collectors.toSet());
            if (!attaSubelemenIds.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", attaSubelemenIds));
            }
        });

        BasedataEdit workhoursunitCtrl = this.getControl("workhoursunit");
        workhoursunitCtrl.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Work-hour units are limited to those whose group equals 4.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("group", "=", 4L));
        });
    }

    /**
     * Sets the entry row's element from its newly chosen subelement, using only the first change
     * in the set; an empty change set or a cleared subelement leaves the row untouched.
     */
    private void setAttaElement(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        DynamicObject row = changeData.getDataEntity();
        DynamicObject attasubelement = row.getDynamicObject("entrysubelement");

        if (attasubelement == null) {
            return;
        }
        QFilter subeleIdFilter = new QFilter("subelement", "=", attasubelement.getLong("id"));
        // Only a single matching detail row is read, so one element is taken even if the
        // subelement is linked to several.
        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subeleIdFilter});

        if (elementDetail != null) {
            int seq = row.getInt("seq");
            // seq is 1-based while setValue takes a 0-based row index; for example, seq 3 writes
            // to row index 2.
            int rowIndex = seq-1;

            this.getModel().setValue("entryelement", elementDetail.getLong("element.id"), rowIndex);
        }
    }

    /**
     * Dispatches on the upper-cased field key, using the first entry of the change set for the old
     * and new values.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String name = e.getProperty().getName().toUpperCase();
        switch(name) {
            case "EFFECTDATE":
                if (oldValue != null && newValue != null) {
                    Date oldDate = (Date)oldValue;
                    Date newDate = (Date)newValue;
                    // Moving the effective date earlier is undone: for example, changing it from
                    // the 10th to the 5th puts the 10th back. Clearing the date is not checked
                    // because both values must be non-null.
                    if (oldDate.compareTo(newDate) > 0) {
                        // The restore runs between beginInit and endInit so that writing the old
                        // date back does not raise another change event.
                        this.getModel().beginInit();
                        this.getModel().setValue("effectdate", oldDate);
                        this.getModel().endInit();
                        this.getView().showSuccessNotification(ResManager.loadKDString("生效时间默认为系统时间，可往系统当前时间后修改，不能往前修改。", "WorkHoursRateEditPlugin_1", "macc-eca", new Object[0]));
                        // Return rather than break, because the date was reverted and nothing else
                        // in this method runs.
                        return;
                    }
                }
                break;
            // The currency follows the cost account's policy.
            case "COSTACCOUNT":
                this.setCurrency();
                break;
            // A header subelement fills the header element; an entry subelement fills the element
            // on its own row.
            case "SUBELEMENT":
                this.setElement(e);
                break;
            case "ENTRYSUBELEMENT":
                this.setAttaElement(e);
        }

    }

    /**
     * Custom parameters are applied only when the field is still empty, so a saved bill keeps its
     * values. Org and cost account are then locked, while cost center stays editable.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String acctOrg = formShowParameter.getCustomParam("orgId");
        if (!StringUtils.isEmpty(acctOrg) && this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", acctOrg);
            this.getView().setEnable(false, new String[] {"org"});
        }

        String costcenter = formShowParameter.getCustomParam("costcenter");
        if (!StringUtils.isEmpty(costcenter) && this.getModel().getValue("costcenter") == null) {
            this.getModel().setValue("costcenter", costcenter);
        }

        String costaccount = formShowParameter.getCustomParam("costaccount");
        if (!StringUtils.isEmpty(costaccount) && this.getModel().getValue("costaccount") == null) {
            this.getModel().setValue("costaccount", costaccount);
            this.getView().setEnable(false, new String[] {"costaccount"});
        }

        // The currency is derived after the cost account may have been filled from the parameters,
        // so the two match.
        this.setCurrency();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        this.enableEffectByOrg(org);
        this.setHourExpenseVisible(org);
    }

    /**
     * A null org leaves the date fields unchanged. If the org's parameter allows effective dating,
     * both dates stay editable and new bills get defaults only where they are blank. Otherwise
     * both fields are locked, and a new bill always gets the default effective date and a default
     * expiry date only when blank.
     */
    private void enableEffectByOrg(DynamicObject org) {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (org == null) {
            return;
        }
        Boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(org.getLong("id"), "eca_workhoursrate");
        if (enableEffectByOrg) {
            if (OperationStatus.ADDNEW == status) {
                Object effectDate = this.getModel().getValue("effectdate");
                Object expDate =   this.getModel().getValue("expdate");
                if (effectDate == null) {
                    this.getModel().setValue("effectdate", DateUtils.getDefaultEffectDate());
                }
                if (expDate == null) {
                    this.getModel().setValue("expdate", DateUtils.getDeFaultExpDate());
                }
            }

        } else {
            getView().setEnable(false, new String[] {"effectdate", "expdate"});
            if (OperationStatus.ADDNEW == status) {
                this.getModel().setValue("effectdate", DateUtils.getDefaultEffectDate());
                Object expDate =   this.getModel().getValue("expdate");
                if (expDate == null) {
                    this.getModel().setValue("expdate", DateUtils.getDeFaultExpDate());
                }
            }
        }
    }

    private void setHourExpenseVisible(DynamicObject org) {
        // With no org, id 0 is passed, so visibility follows whatever the parameter lookup returns
        // for 0.
        Long orgId = org == null ? 0L : org.getLong("id");
        Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
        // A missing key or a false value hides the field; only an explicit true shows it.
        Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
        getView().setVisible(exist != null && exist, new String[]{"trade"}); // 工种
        exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
        getView().setVisible(exist != null && exist, new String[]{"role"}); // 角色
        exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
        getView().setVisible(exist != null && exist, new String[]{"resource"}); // 资源类型
    }

    /**
     * Returns the distinct subelement ids linked to the element in cad_elementdetail, or an empty
     * set if there are none.
     */
    private Set<Long> getSubElement(long elementId) {

        Set<Long> subElementIds = new HashSet<>();

        //科目
        QFilter qfElement = new QFilter("element", "=", elementId);
        DynamicObjectCollection elementDetail = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{qfElement});

        if (elementDetail.size() == 0) {
            return subElementIds;
        }
        for (DynamicObject ele : elementDetail) {
            subElementIds.add(ele.getLong("subelement.id"));
        }

        return subElementIds;

    }

    /**
     * Ignores the event and reads the header subelement directly. The header element is taken from
     * the first matching detail row and left unchanged if none is found or the subelement was
     * cleared.
     */
    private void setElement(PropertyChangedArgs e){
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement");
        if(subEle == null){
            return;
        }
        long subElementId = subEle.getLong("id");

        //科目
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});

        if(dySubElement != null){
            this.getView().getModel().setValue("element", dySubElement.getLong("element"));
        }

    }

    /**
     * Collects the cost accounts from standard-cost startup records for the org under app eca
     * whose entry is both enabled and initialised. The result is returned as an id-in filter,
     * which is empty when none match.
     */
    private QFilter getCostAccountFilter(DynamicObject org){
        List<Long> costaccountIds = new ArrayList<>();

        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter qfAppNum = new QFilter("appnum", "=", "eca");
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);

        // The cost account id is aliased to id so each row can be read with getLong("id").
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id", new QFilter[] {orgFilter,isStartStdCostFilter,qfAppNum,isinitFilter});
        //始用成本帐簿
        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id")) ;
        }
        return new QFilter("id", "in", costaccountIds);
    }

    /**
     * A missing cost account clears the currency; otherwise the currency comes from the cost
     * account's calculation policy.
     */
    private void setCurrency() {

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("currency",null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                new QFilter[] { new QFilter("id", "=", costAccount.get("id")) });
        Long currency=result.getLong("currency");
        this.getModel().setValue("currency", currency);
    }

}
