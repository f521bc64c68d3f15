/*
 * Supplies the choices a list form's filters offer for accounting orgs, cost accounts, cost
 * centers and periods, each built by querying base data and turning every row into a caption and
 * value pair through one private helper. Cost accounts are looked up per org id, cost centers per
 * org id string and periods by walking back from a cost account's current period, so a subclass
 * picks the org first and feeds its id to the other lookups. The form's app id, read from the show
 * parameter, narrows both the org list and the enabled-account filter.
 */
package kd.macc.eca.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 列表插件基类：核算组织、成本账簿、成本中心、期间的下拉项
 */
public abstract class BaseListPlugin extends AbstractListPlugin {

    protected static final String ORG_FIELD = "org";

    protected static final String COSTACCOUNT_FIELD = "costaccount";

    protected static final String COSTCENTER_FIELD = "costcenter";

    /**
     * 过滤面板初始化参数
     */
    protected FilterContainerInitArgs filterContainerInitArgs;

    /**
     * The list model's entity type name serves as the bill entity id that keys the org lookup.
     */
    protected String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * 有核算权的组织
     */
    protected List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 组织下已启用的成本账簿，主账簿在前
     */
    protected List<Long> getCostAccounts(List<Object> orgIds) {
        // Ids keep query order: orgs in the order given, and within one org the main account
        // first, then by number.
        List<Long> costAccounts = new ArrayList<>(16);
        for (DynamicObject cc : queryCostAccounts(orgIds)) {
            costAccounts.add(cc.getLong("id"));
        }
        return costAccounts;
    }

    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
        List<ComboItem> acctItems = new ArrayList<>(16);
        for (DynamicObject cc : queryCostAccounts(orgIds)) {
            addCombItem(acctItems, cc.getString("name"), cc.getString("id"));
        }
        return acctItems;
    }

    /**
     * Null or empty orgIds gives an empty collection with no query. Each id is parsed from its
     * text form, so a non-numeric id throws NumberFormatException, and a repeated org adds its
     * accounts twice.
     */
    private DynamicObjectCollection queryCostAccounts(List<Object> orgIds) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (CadEmptyUtils.isEmpty(orgIds)) {
            return result;
        }
        for (Object orgId : orgIds) {
            Long org = Long.valueOf(orgId.toString());
            QFilter filter = new QFilter("calorg", "=", org);
            // An account must be enabled for this org and app, and also have status C and enable
            // true.
            filter.and(StartCostHelper.getEnableQfilterByOrg(org, null, this.getView().getFormShowParameter().getAppId()));
            result.addAll(QueryServiceHelper.query("cal_bd_costaccount", "id,name",
                    new QFilter[]{filter, new QFilter("status", "=", "C"), new QFilter("enable", "=", true)},
                    "ismainaccount desc,number asc"));
        }
        return result;
    }

    /**
     * 组织下已启用的成本中心
     */
    protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
        List<ComboItem> items = new ArrayList<>(16);
        // An empty org id yields no items; Long.parseLong below throws on one that is not numeric.
        if (CadEmptyUtils.isEmpty(orgId)) {
            return items;
        }
        // Here enable is matched as the string "1", not the boolean used for cost accounts.
        QFilter filter = new QFilter("accountorg", "=", Long.parseLong(orgId)).and(new QFilter("enable", "=", "1"));
        for (DynamicObject cc : QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter[]{filter}, "number asc")) {
            addCombItem(items, cc.getString("name"), cc.getString("id"));
        }
        return items;
    }

    /**
     * 当前期间及其之前的期间
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        List<ComboItem> items = new ArrayList<>();
        // Items run from the current period back, newest first; the walk ends when no earlier
        // period comes back, and a null current period leaves the list empty. A current period
        // 202612 with two earlier ones gives 202612, 202611, 202610.
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        while (period != null) {
            addCombItem(items, period.getString("name"), period.getString("id"));
            period = PeriodHelper.getPreviousPeriod(period.getPkValue());
        }
        return items;
    }

    /**
     * The caption is wrapped in a LocaleString; the value is the row's id as text.
     */
    private void addCombItem(List<ComboItem> items, String caption, String value) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(caption));
        item.setValue(value);
        items.add(item);
    }
}
