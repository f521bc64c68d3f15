/*
 * Drives the cost initialization bill form. On data binding it fills the accounting org and cost
 * book from list parameters, sets the currency, enables quantity on each row according to its
 * unit, and shows and requires the hour expense fields from system parameters. Toolbar actions are
 * cancelled once the org and cost book pair has ended initialization. Lookups for cost object,
 * cost center, material and period are filtered by the header fields they depend on. Entry-row
 * edits cascade: a material sets the unit and whether version and aux property can be edited,
 * while a version sets its material, with a page-cache flag keeping the version from being cleared
 * in that case. Imports that match several periods are narrowed by the cost book's period type.
 */
package kd.macc.eca.formplugin.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.helper.InitHelper;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 * The form plugin and the F7 listener for four lookup fields. State is shared only through the
 * model and the page-cache key "isFromSubMatVersionChanged".
 */
public class CostInitEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs first so that org is set before setHourExpenseVisible reads it; if org is still
        // empty there, a tip is shown and no hour expense field is changed.
        initByListData();// 根据列表传入的参数初始化核算组织、成本账簿
        // 初始化币别
        CurrencyHelper.setCurrency(getModel(), getView());
        //设置数量是否可录入
        setQtyEnable();
        setHourExpenseVisible();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);

        // Each listed toolbar item is cancelled when isInit returns true, and isInit also shows
        // the tip that explains why; any other item passes through untouched.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_new":
            case "bar_copy":
            case "bar_del":
            case "bar_save":
            case "bar_modify":
            case "bar_submit":
            case "bar_unsubmit":
            case "bar_audit":
            case "bar_unaudit":
            case "bar_submitandnew":
                evt.setCancel(isInit());
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All four fields share this instance as listener, and beforeF7Select tells them apart by
        // property name.
        BasedataEdit costObject = this.getControl("costobject");
        costObject.addBeforeF7SelectListener(this);
        BasedataEdit costCenter = this.getControl("costcenter");
        costCenter.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);

        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The cast assumes the lookup opens as a list; filters added to its filter parameter
        // narrow the rows offered.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();

        switch (name) {
            case "costobject":
                // 获取成本中心
                DynamicObject costCenter = (DynamicObject) this.getModel().getDataEntity().get("costcenter");
                if (costCenter == null) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择“成本中心”。", "CostInitEditPlugin_4", "macc-eca", new Object[0]));
                    return;
                } else {
                    // Offers only cost objects with bill status C that belong to the chosen cost
                    // center.
                    listFilterParameter.getQFilters().add(new QFilter("billstatus", "=", "C"));
                    listFilterParameter.getQFilters().add(new QFilter("costcenter", "=", costCenter.getPkValue()));
                }
                break;
            case "costcenter":
                // 获取核算组织
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”。", "CostInitEditPlugin_5", "macc-eca", new Object[0]));
                    evt.setCancel(true);
                    return;
                } else {
                    // 得到当前核算组织下的成本中心
                    listFilterParameter.getQFilters().add(new QFilter("accountorg", "=", org.getPkValue()));
                }
                break;
            case "material":
                // Reuses the org variable declared in the costcenter case, since all cases share
                // one switch scope.
                org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”。", "CostInitEditPlugin_5", "macc-eca", new Object[0]));
                    evt.setCancel(true);
                    return;
                } else {
                    // 得到核算组织配置的物料
                    listFilterParameter.getQFilters()
                            .add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(org.getLong("id"))));
                }
                break;
            case "period":
                // 核算组织
                org = (DynamicObject) this.getModel().getValue("org");
                if (org == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请确认“核算组织”是否存在。", "CostInitEditPlugin_0", "macc-eca", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 成本账簿
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (costAccount == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请确认“成本账簿”是否存在。", "CostInitEditPlugin_1", "macc-eca", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // Offers only periods of the start record's period type that lie before its start
                // period; see getPeriodFilter.
                listFilterParameter.getQFilters().add(getPeriodFilter(org.getLong("id"), costAccount.getLong("id")));
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Reads the first change only, so the change set is taken to hold at least one entry.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (property) {
            case "costcenter":
                // 清空成本对象
                this.getModel().setValue("costobject", null);
                this.getView().updateView("costobject");
                break;
            case "subelement":
                // 联动要素分类，要素大类
                ElementHelper.setElement(e, this.getView());
                break;
            case "material":
                setSubBaseUnit(changeSet[0]);
                changeVerAuxptyEnable(rowIndex);
                // The flag is present only while setMaterial copies a version's material, so a
                // version the user picked survives; a material changed by hand clears the version,
                // which belonged to the old material.
                if (this.getPageCache().get("isFromSubMatVersionChanged") != null) {
                    return;
                }
                clearMatVersion();
                break;
            case "matversion":
                setMaterial();
                break;
        }
    }

    /**
     * Copies the chosen version's material onto the current row. The flag is put before setValue
     * so that the material change event it raises skips clearMatVersion, and it is removed
     * afterwards so that later manual material changes clear the version again.
     */
    private void setMaterial() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject matVersion = (DynamicObject) this.getModel().getValue("matversion", entryCurrentRowIndex);
        if (matVersion == null) {
            return;
        }
        DynamicObject material = matVersion.getDynamicObject("material");
        if (material == null) {
            return;
        }
        this.getPageCache().put("isFromSubMatVersionChanged", "true");
        this.getModel().setValue("material", material, entryCurrentRowIndex);
        this.getPageCache().remove("isFromSubMatVersionChanged");
        this.getView().updateView("material", entryCurrentRowIndex);
    }

    private void clearMatVersion() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // Change events are suppressed while the version is cleared, so the matversion branch of
        // propertyChanged does not run.
        this.getModel().beginInit();
        this.getModel().setValue("matversion", null, entryCurrentRowIndex);
        this.getModel().endInit();
        this.getView().updateView("matversion", entryCurrentRowIndex);
    }

    /**
     * 物料变化时 判断是否可以选择版本 同辅助属性
     *
     * @param rowIndex
     */
    private void changeVerAuxptyEnable(int rowIndex) {
        // Version is editable only when the material enables versions. Aux property is editable
        // only when the material uses aux properties and at least one aux entry affects price; for
        // example, isuseauxpty true with no isaffectprice entry leaves it disabled. A null
        // material disables both.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIndex);
        Boolean isEnableMaterialVersion = false;
        Boolean isUseAuxpty = false;
        if (material != null) {
            isEnableMaterialVersion = material.getBoolean("isenablematerialversion");
            List<DynamicObject> collect =
                material.getDynamicObjectCollection("auxptyentry").stream().filter(o -> o.getBoolean("isaffectprice")).collect(Collectors.toList());
            Boolean isuseauxpty = material.getBoolean("isuseauxpty");
            isUseAuxpty = isuseauxpty && !CollectionUtils.isEmpty(collect);
        }
        this.getView().setEnable(isEnableMaterialVersion, rowIndex, "matversion");
        this.getView().setEnable(isUseAuxpty, rowIndex, "auxpty");
    }

    /**
     * 设置基本计量单位
     */
    private void setSubBaseUnit(ChangeData changeData) {
        // Copies the new material's base unit to the row. Quantity is editable only when a unit
        // exists, which keeps the same rule setQtyEnable applies on load.
        DynamicObject row = changeData.getDataEntity();
        // 当分录行为空时，无需执行以下代码
        if (CadEmptyUtils.isEmpty(row))
            return;
        DynamicObject baseUnit = (DynamicObject) row.get("material.baseunit");
        row.set("unit", baseUnit);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getView().updateView("unit", entryCurrentRowIndex);
        getView().setEnable(baseUnit != null, entryCurrentRowIndex, "qty");
        // 如果计量单位为空，数量也设置为空
        if (baseUnit == null) {
            // Without a unit a quantity has no meaning, so it is cleared.
            this.getModel().setValue("qty", null);
        }
    }

    // 根据列表获取核算组织、成本账簿
    private void initByListData() {
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        DynamicObject org = (DynamicObject) model.getDataEntity().get("org");
        String orgId = "";
        String costaccountId = fsp.getCustomParam("costaccount");
        if (org == null) {
            orgId = fsp.getCustomParam("org");
            model.setValue("org", orgId);
        } else {
            orgId = String.valueOf(org.getLong("id"));
        }
        if (!CadEmptyUtils.isEmpty(costaccountId)) {
            model.setValue("costaccount", costaccountId);
        } else if (!CadEmptyUtils.isEmpty(orgId)) {
            Long costAccountId = InitHelper.getCostAccountByOrg(Long.parseLong(orgId), this.getView().getFormShowParameter().getAppId());
            this.getModel().setValue("costaccount", costAccountId);
            this.getView().updateView("costaccount");
        }
    }

    // F7会计期间
    private QFilter getPeriodFilter(Long orgId, Long costAccountId) {
        QFilter[] filters =
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("appnum", "=", "eca"),
                        new QFilter("entryentity.costaccount", "=", costAccountId)};
        DynamicObject initCost = QueryServiceHelper.queryOne("sca_startstdcost",
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);
        if (initCost == null) {
            return null;
        }

        QFilter filter = new QFilter("periodtype", "=", initCost.getLong("periodtype"));
        filter.and("id", "<", initCost.getLong("startperiod"));
        return filter;
    }

    /**
     * @Description 设置小时费用项目字段可见性
     */
    private void setHourExpenseVisible() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("“核算组织”字段不应为空。", "CostInitEditPlugin_2", "macc-eca", new Object[0]));
            return;
        }
        Map<String, Boolean> hourExpenseInfos = SysParamHelper.getHourExpense(org.getLong("id"));
        this.getModel().beginInit();

        for (Map.Entry<String, Boolean> hourExpenseInfo : hourExpenseInfos.entrySet()) {
            String key = hourExpenseInfo.getKey().toLowerCase();
            if (CadEmptyUtils.isEmpty(key)) {
                continue;
            }
            // Only BasedataEdit controls are expected under these keys, since setMustInput is
            // called on the cast control.
            BasedataEdit control = this.getControl(key);
            if (control == null) {
                continue;
            }
            this.getView().setVisible(hourExpenseInfo.getValue(), key);
            control.setMustInput(hourExpenseInfo.getValue());
        }
        this.getModel().endInit();

    }

    /**
     * 判断核算组织与成本账簿是否结束初始化
     *
     * @return true: 不能操作
     */
    private Boolean isInit() {
        // 核算组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请确认“核算组织”是否存在。", "CostInitEditPlugin_0", "macc-eca", new Object[0]));
            return true;
        }
        // 成本账簿
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请确认“成本账簿”是否存在。", "CostInitEditPlugin_1", "macc-eca", new Object[0]));
            return true;
        }
        if (InitHelper.isInit(Long.parseLong(org.getPkValue().toString()),
                Long.parseLong(costAccount.getPkValue().toString()))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("该核算组织与成本账簿已结束初始化，不能操作。",
                            "CostInitEditPlugin_3", "macc-eca", new Object[0]));
            return true;
        }
        return false;
    }

    private void setQtyEnable() {

        // On load, quantity is enabled on each row only when that row already has a unit.
        DynamicObjectCollection entrys = this.getView().getModel().getEntryEntity("entryentity");
        this.getModel().beginInit();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject unit = entrys.get(i).getDynamicObject("unit");
            getView().setEnable(unit != null, i, "qty");
        }
        this.getModel().endInit();
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        // When an imported period number matches more than one period, narrows the matches to one.
        // The cost book id is taken from the row's costaccount map, or looked up by its number
        // when the id is absent. The period type is then the book's current one, and the period is
        // queried by that type and the searched number. For example, two periods sharing a number
        // under different period types reduce to the one in the book's current type.
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();

        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            List<Object> baseData = entry.getValue();
            BasedataItem basedataItem = entry.getKey();
            // Single or empty matches need no narrowing, and only the period field is handled.
            if (baseData != null && baseData.size() > 1) {
                if ("period".equals(basedataItem.getFieldKey())) {
                    Object source = e.getSource();
                    Map<String, Object> sourceObj = ((RowMapper)source).getSourceObj();
                    Map<String, Object> costAccountMap = (Map<String, Object>) sourceObj.get("costaccount");
                    // 成本账簿
                    long costAccountId = 0L;
                    long periodTypeId = 0L;
                    if (costAccountMap != null) {
                        // 成本账簿id
                        Object id = costAccountMap.get("id");
                        if (id != null) {
                            costAccountId = Long.parseLong(String.valueOf(id));
                        }
                        // The book is resolved by number only when the row carries no book id;
                        // the period type is then read from the book either way.
                        if (costAccountId == 0L) {
                            String costAccountNum = String.valueOf(costAccountMap.get("number"));
                            QFilter numberQFilter = new QFilter("number", "=", costAccountNum);
                            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
                                "id", numberQFilter.toArray());
                            if (costAccount != null) {
                                costAccountId = costAccount.getLong("id");
                            }
                        }

                        // The period type is always read from the book, whether its id came from
                        // the row or from the number lookup.
                        DynamicObject currentPeriodType = PeriodHelper.getCurrentPeriodType(costAccountId);
                        if (currentPeriodType != null) {
                            periodTypeId = currentPeriodType.getLong("id");
                        }
                    }
                    List<QFilter> allQf = new ArrayList<>(2);
                    // Each filter is added only when its value is non-empty, so the query may run
                    // with the number alone.
                    if (!CadEmptyUtils.isEmpty(periodTypeId)) {
                        allQf.add(new QFilter("periodtype", "=", periodTypeId));
                    }
                    if (!CadEmptyUtils.isEmpty(basedataItem.getSearchValue())) {
                        allQf.add(new QFilter("number", "=", basedataItem.getSearchValue()));
                    }
                    DynamicObject period =
                        QueryServiceHelper.queryOne(basedataItem.getEntityNumber(), "id", allQf.toArray(new QFilter[0]));
                    if (period != null) {
                        // Keeps only the matched id. When no period is found, the list is left
                        // unchanged and the import keeps all its matches.
                        baseData.retainAll(Collections.singletonList(period.getLong("id")));
                    }
                }
            }
        }
    }
}
