/*
 * Runs a cost-initialization list, keeping the chosen accounting org and cost book in the page
 * cache under "org" and "costaccount". Filter setup fills the org and cost-book drop-downs and
 * caches their defaults. A search click updates the cache from the submitted filter values and
 * rebuilds the drop-downs when the org changes. Toolbar actions and opening a bill read the cache
 * and are refused while either value is missing. Toolbar actions are also refused once the
 * org/book pair has finished initialization. putOrgCache always drops the cached book, so a new
 * org forces a new book choice.
 */
package kd.macc.eca.formplugin.init;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.helper.InitHelper;

public class CostInitListPlugin extends AbstractListPlugin {
    /**
     * Only read in resetCostAccount; while false, the first listed book becomes the default.
     */
    private Boolean isCostAccountDef=false;
    /**
     * Set by initClickEvent when the org chosen in the filter differs from the cached org; a
     * search click reads it to drop the stale cost-book filter.
     */
    private volatile boolean orgClick  = false;
    /**
     * Kept from the last non-lookup filter init so that search clicks can rebuild the columns
     * later; stays null for lookup lists.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.itemClick(evt);
        switch (evt.getItemKey()){
            case "tblnew" :
            case "tblcopy" :
            case "tbldel" :
            case "tblsubmit" :
            case "tblunsubmit" :
            case "tblcheck" :
            case "tblunaudit" :
            case "importdata" :
                // isInit shows its own tip, so cancelling here needs no further message.
                evt.setCancel(isInit());
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        // The cached org and book are handed to the bill form as custom params; with either one
        // missing the form is not opened.
        BillShowParameter bsp = e.getParameter();
        String org = getPageCache().get("org");
        if(StringUtils.isEmpty(org)) {
            getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。",
                    "CostInitListPlugin_4", "macc-eca", new Object[0]));
            e.setCancel(true);
            return;
        }
        bsp.setCustomParam("org", org);
        String costAccount = getPageCache().get("costaccount");
        if(CadEmptyUtils.isEmpty(costAccount))
        {
            getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。",
                    "CostInitListPlugin_1", "macc-eca", new Object[0]));
            e.setCancel(true);
            return;
        }
        bsp.setCustomParam("costaccount", costAccount);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Runs before the private overload stores these args, so orgClick is measured against the
        // org cached before this init.
        initClickEvent(args);
        this.filterContainerInit(args,null);
    }
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Limits the book picker to books enabled for the cached org in the current app; with no
        // cached org the picker is left unfiltered.
        if (fieldName.startsWith("costaccount")) {
            String orgId = getPageCache().get("org");
            if(!CadEmptyUtils.isEmpty(orgId))
            {
                QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledFilter(Collections.singletonList(orgId),
                        AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                args.getQfilters().add(enabledCostAccountIdsFilter);
            }
        }
    }
    /**
     * With initName null every column is handled; otherwise only columns whose field name contains
     * initName are reset.
     */
    private void filterContainerInit(FilterContainerInitArgs args,String initName) {

        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean isLookUp = listShowParameter.isLookUp();
        // Lookup lists return before the args are stored, so later search clicks pass null to
        // initClickEvent.
        if (isLookUp) {
            return;
        }
        filterContainerInitArgs = args;
        List<FilterColumn> filterColums = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColum : filterColums) {
            // Re-read on each pass because resetOrg may have just cached a new org. A book column
            // that comes after the org column is therefore filled for that new org.
            String orgId = getOrgCache();
            CommonFilterColumn c = (CommonFilterColumn)filterColum;
            String fieldName = c.getFieldName();

            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }
            if (fieldName.startsWith("org.")) {
                resetOrg(c, orgId);
            } else if (fieldName.startsWith("costaccount.")) {
                resetCostAccount(c, orgId);
            }
        }
    }

    private void initClickEvent(FilterContainerInitArgs args){
        // A lookup list keeps no init args, so it has no columns to compare.
        if (args == null) {
            return;
        }
        List<FilterColumn> filterColums = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> filterCols =  filterColums.iterator();
        String org = this.getPageCache().get("org");
        while (filterCols.hasNext()){
            FilterColumn filterColumn = filterCols.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<Object> selectValue = (List<Object>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),commonFilterColumn);
            // With nothing selected the value stays "", which never equals a non-empty cached org,
            // so orgClick becomes true.
            boolean selNotNull = (selectValue != null && selectValue.size() > 0);
            Object defaultValue = "";
            if(selNotNull){
                defaultValue = selectValue.get(0);
            }
            // remember whether the selected org differs from the cached one
            if (fieldName.startsWith("org.") && org != null && !"".equals(org)) {
                if(!defaultValue.equals(org)){
                    this.orgClick = true;
                } else {
                    this.orgClick = false;
                }
            }
        }
    }
    private void resetOrg(CommonFilterColumn c, String orgId){
        List<ComboItem> listcomitem=c.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = this.getORGComboItemList();
        // With no selectable org the default is "0" and the cache is left untouched.
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            c.setDefaultValue("0");

            return;
        }
        c.setComboItems(acctOrgs);
        // Keeps the cached org if there is one, else falls back to the first org offered.
        // putOrgCache then clears the cached book so a later book reset picks a default for this
        // org.
        if(CadEmptyUtils.isEmpty(orgId)){
            orgId = acctOrgs.get(0).getValue();
        }
        c.setDefaultValues(new Object[] { orgId });
        putOrgCache(orgId);
    }

    private void resetCostAccount (CommonFilterColumn c, String orgId){
        List<ComboItem> listcomitem=c.getComboItems();
        listcomitem.clear();
        String defVal = "";
        // With no org, the cleared book list stays empty and nothing is cached.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            List<ComboItem> comboItems = getCostAccountByOrg(orgId);
            if (CollectionUtils.isEmpty(comboItems)) {
                c.setDefaultValue("0");
                //没有成本账簿 无需处理
                return;
            } else {
                c.setComboItems(comboItems);
                // Books come ordered main account first, then by number, so the main book is the
                // usual default. It is cached at once so toolbar checks can pass without a search.
                defVal = isCostAccountDef ? "" : comboItems.get(0).getValue();
                c.setDefaultValue(defVal);
                this.getPageCache().put("costaccount", defVal);
            }

        }
    }
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e){
        super.filterContainerSearchClick(e);
        // Recomputes orgClick from the stored init args before the submitted values are applied to
        // the cache.
        initClickEvent(this.filterContainerInitArgs);
        if(this.orgClick){
            // After an org change the old book filter would belong to the previous org, so it is
            // removed from the search.
            ClickEventHelper.deleteCustomFilter(e,"costaccount.id");
        }
        Map<String,List<Map<String,List<Object>>>> filterValues =  e.getSearchClickEvent().getFilterValues();
        List<Map<String,List<Object>>> customfilter=filterValues.get("customfilter");

        if(customfilter==null) customfilter=new ArrayList<>();
        // The current common filter is appended last, so its org and book values are applied after
        // any custom filter entries.
        customfilter.add(e.getCurrentCommonFilter());
        if(customfilter!=null&&!customfilter.isEmpty())
        {
            for (int i=0;i<customfilter.size();i++)
            {
                Map<String,List<Object>> map=customfilter.get(i);
                List<Object> names=map.get("FieldName");
                List<Object> vals=map.get("Value");
                if(!CadEmptyUtils.isEmpty(vals))
                {
                    // Example: switching org from 100 to 200 caches 200, clears the book, and
                    // re-runs filter init. That init caches the first book of org 200, unless a
                    // later costaccount.id entry overwrites it.
                    if("org.id".equals(String.valueOf(names.get(0))))
                    {
                        String org = String.valueOf(vals.get(0));
                        putOrgCache(org);
                        filterContainerInit(this.filterContainerInitArgs);
                    }
                    if("costaccount.id".equals(String.valueOf(names.get(0))))
                    {
                        String val = String.valueOf(vals.get(0));
                        this.getPageCache().put("costaccount", val);
                    }
                }
            }
        }
    }
    private void putOrgCache(String org) {
        this.getPageCache().put("org", org);
        // A book belongs to one org, so caching a new org drops the old book until one is chosen
        // again.
        this.getPageCache().remove("costaccount");

    }

    private String getOrgCache(){
        return this.getPageCache().get("org");
    }
    /**
     * Returns true, after showing a tip, when the org or book is missing or InitHelper reports the
     * pair as initialized. The cached strings are parsed as longs, so non-numeric values throw
     * NumberFormatException.
     */
    private Boolean isInit(){
        String org = getPageCache().get("org");
        if(CadEmptyUtils.isEmpty(org))
        {
            getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。",
                    "CostInitListPlugin_2", "macc-eca", new Object[0]));
            return true;
        }else{
            String costAccount = getPageCache().get("costaccount");
            if(CadEmptyUtils.isEmpty(costAccount))
            {
                getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。",
                        "CostInitListPlugin_1", "macc-eca", new Object[0]));
                return true;
            }else{
                if(InitHelper.isInit(Long.parseLong(org),Long.parseLong(costAccount))){
                    getView().showTipNotification(ResManager.loadKDString("该核算组织与成本账簿已结束初始化，不能操作。",
                            "CostInitListPlugin_3", "macc-eca", new Object[0]));
                    return true;
                }else{

                    return false;
                }
            }
        }
    }
    private List<ComboItem> getORGComboItemList(){
        // Org choices depend on the list's entity name and the form's app id.
        return OrgHelper.getOrgComboItems(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
    }

    private String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }
    private List<ComboItem> getCostAccountByOrg(String orgId){
        QFilter filter = null;
        // Without an org, any book with a positive calorg matches; with one, books are also
        // filtered by StartCostHelper's enable rule for that org and app.
        if(!CadEmptyUtils.isEmpty(orgId)) {
            filter = new QFilter("calorg", "=", Long.parseLong(orgId));
        }else{
            filter = new QFilter("calorg", ">", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", true);
        // Only books in status "C" that are enabled are offered.
        QFilter statusFilter = new QFilter("status", "=", "C");
        if(!CadEmptyUtils.isEmpty(orgId))
        {
            filter.and(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(orgId),null,getView().getFormShowParameter().getAppId()));
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name",
                new QFilter[] { filter,statusFilter,enableFilter },
                "ismainaccount desc,number asc");
        List<ComboItem> acctItems = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(ccs)) {
            return acctItems;
        }
        ccs.forEach((cc) -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            // Skips an item already in the list, as judged by ComboItem equality, so a repeated
            // row adds no second entry.
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });
        return acctItems;
    }
}
