/*
 * Drives the edit form of a work-hours fee bill, keyed on the accounting org held in the "org"
 * field. While the form loads, it copies the org, cost center and cost book passed by the caller
 * into empty fields. It then fills the currency from the cost book and shows or hides the trade,
 * role and resource fields according to the org's parameters. Each time a pick list opens, it
 * narrows the choices: cost books and cost centers are limited to the selected org and refuse to
 * open without one, and sub-elements already used in rows are excluded. When a row's sub-element
 * changes, the row's element is filled in from the element detail table.
 */
package kd.macc.eca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

public class WorkHoursFeeEditPlugin extends AbstractBillPlugIn {

    /**
     * Key of the detail entry whose rows hold the sub-element and element fields, read by the
     * sub-element picker filter.
     */
    public static final String ENTITY_ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 核算组织不为空时需要筛选出成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        // Cancelling the event keeps the cost book list closed until an org is chosen, so a cost
        // book can never be picked for a missing org.
        costaccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                // 只显示该组织已启用标准成本的成本账簿
                QFilter costAccountFilter = getCostAccountFilter(createorg);
                qFilters.add(costAccountFilter);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择核算组织。", "WorkHoursFeeEditPlugin_0", "macc-eca"));
                evt.setCancel(true);
            }
        });

        // 核算组织不为空时需要筛选出责任中心
        BasedataEdit costcenter = this.getControl("costcenter");
        // Same org precondition as the cost book picker, with the same tip and cancel when the org
        // is empty.
        costcenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            if (createorg != null) {
                // The list is narrowed to records whose orgduty equals 4 and whose accountorg
                // equals the selected org's primary key; both filters apply together.
                QFilter showorgduty = new QFilter("orgduty", "=", 4L);
                QFilter calorg = new QFilter("accountorg", "=", createorg.getPkValue());
                qFilters.add(showorgduty);
                qFilters.add(calorg);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择核算组织。", "WorkHoursFeeEditPlugin_0", "macc-eca"));
                evt.setCancel(true);
            }
        });

        BasedataEdit attaSubElementCtrl = this.getControl("subelement");
        attaSubElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 过滤行中已选子元素
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTITY_ENTRY);
            // The ids of every row, the current one included, go into a set, so duplicates
            // collapse and the picker hides sub-elements already used, keeping each one to a
            // single row.
            Set<Long> attaSubelemenIds = entryEntity.stream().map(s -> s.getLong("subelement.id")).collect(Collectors.toSet());
            if (!attaSubelemenIds.isEmpty()) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","not in",attaSubelemenIds));
            }
        });

        BasedataEdit workhoursunitCtrl = this.getControl("workhour");
        workhoursunitCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // No org check here: the work-hour list is always limited to group 4, whatever the
            // header holds.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("group", "=", 4L));
        });
    }

    private void setAttaElement(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        // Only the first change is read, so when one event carries several changed rows, only the
        // first row gets its element.
        ChangeData changeData = changeSet[0];
        DynamicObject row = changeData.getDataEntity();
        DynamicObject attasubelement = row.getDynamicObject("subelement");
        // Clearing the sub-element returns early, so the row keeps whatever element it had.
        if (attasubelement == null) {
            return;
        }
        QFilter subeleIdFilter = new QFilter("subelement", "=", attasubelement.getLong("id"));
        // The element field is filled only when a matching element detail is found;
        // otherwise the row keeps its element.
        DynamicObject elementDetail = QueryServiceHelper.queryOne("cad_elementdetail", "element.id", new QFilter[]{subeleIdFilter});
        if (elementDetail != null) {
            int seq = row.getInt("seq");
            // The seq field is one-based and setValue takes a zero-based index, so a row with seq
            // 3 is written at index 2.
            int rowIndex =  seq - 1;
            getModel().setValue("element" , elementDetail.getLong("element.id") , rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The name is upper-cased so matching ignores case; properties other than the sub-element
        // fall through and do nothing.
        String name = e.getProperty().getName().toUpperCase();
        switch (name) {
            // 根据子要素带出要素
            case "SUBELEMENT":
                setAttaElement(e);
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 判断核算组织是否有传入数据,有传入数据则将其带入核算组织字段中,并将核算组织字段置为不可编辑
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String acctOrg = formShowParameter.getCustomParam("orgId");
        // Passed-in values are applied only when the field is still empty, so a bill that already
        // has an org keeps it; the org is locked only when it came from the caller.
        if (!StringUtils.isEmpty(acctOrg) && getModel().getValue("org") == null) {
            getModel().setValue("org", acctOrg);
            this.getView().setEnable(false, "org");
        }

        // 判断责任中心是否有传入数据,有传入数据则将其带入责任中心字段中
        String costcenter = formShowParameter.getCustomParam("costcenter");
        // Unlike org and cost book, a cost center passed in by the caller stays editable after it
        // is filled.
        if (!StringUtils.isEmpty(costcenter) && getModel().getValue("costcenter") == null) {
            getModel().setValue("costcenter", costcenter);
        }

        // 判断成本账簿是否有传入数据,有传入数据则将其带入成本账簿字段中,并将其置为不可编辑
        String costaccount = formShowParameter.getCustomParam("costaccount");
        if (!StringUtils.isEmpty(costaccount) && getModel().getValue("costaccount") == null) {
            getModel().setValue("costaccount", costaccount);
            this.getView().setEnable(false, "costaccount");
        }
        // 带出成本账簿的核算方案的币别
        this.setCurrency();


        // Read after the org may have been set above, so the field visibility follows the org
        // passed in by the caller.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 按照组织的参数设置 工种、角色、资源 字段的显隐性
        this.setHourExpenseVisible(org);
    }

    private void setHourExpenseVisible(DynamicObject org) {
        // Without an org, id 0 is passed to the parameter lookup.
        Long orgId = org == null ? 0L : org.getLong("id");
        Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
        Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());

        // A missing or null entry counts as false, so each of the three fields is shown only when
        // its parameter is explicitly true.
        getView().setVisible(exist != null && exist, new String[]{"trade"});
        exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
        getView().setVisible(exist != null && exist, new String[]{"role"});
        exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
        getView().setVisible(exist != null && exist, new String[]{"resource"});
    }

    /**
     * Finds cost books in sca_startstdcost rows for this org and app "eca" whose entry is both
     * enabled and initialized, and returns an "id in" filter on their ids; one cost book may
     * appear more than once, which does not change the filter's result.
     */
    private QFilter getCostAccountFilter(DynamicObject org) {
        List<Long> costaccountIds = new ArrayList<>(16);
        // 核算组织
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        // 启用标志
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        // 应用编码
        QFilter qfAppNum = new QFilter("appnum", "=", "eca");
        // 初始化标志
        QFilter isinitFilter = new QFilter("entryentity.isinit", "=", true);
        // 启用信息表
        DynamicObjectCollection costaccounts = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id", new QFilter[]{orgFilter, isStartStdCostFilter,qfAppNum, isinitFilter});

        for (DynamicObject costaccount : costaccounts) {
            costaccountIds.add(costaccount.getLong("id"));
        }

        return new QFilter("id" , "in" , costaccountIds);
    }

    /**
     * 根据成本账簿的核算方案带出币别,币别已有值时不覆盖
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        // Reads the currency from the calculation policy of the cost book, matched on the cost
        // book's id.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.currency AS currency", new QFilter[]{new QFilter("id", "=", costAccount.get("id"))});

        Long currency = result.getLong("currency");
        // An existing currency is kept, so the policy currency only fills an empty field.
        if (this.getModel().getValue("currency") == null) {
            this.getModel().setValue("currency", currency);
        }
    }

}
