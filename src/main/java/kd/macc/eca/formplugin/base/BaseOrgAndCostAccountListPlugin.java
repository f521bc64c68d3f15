/*
 * Drives the linked filter columns of a list's filter panel: accounting organization, cost
 * accounting system, period and cost center, each offering options that depend on the column above
 * it. The current choices live in the page cache, with the organization stored as a JSON array and
 * the others as plain strings. filterContainerInit rebuilds the columns from that cache and keeps
 * the init args. filterContainerSearchClick later reuses those args: it validates the submitted
 * values, rewrites the cache and reruns init. F7 lookups and opened bills read the same cache, so
 * init has to run before a search click can work.
 */
package kd.macc.eca.formplugin.base;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 组织+核算体系的单据父类插件
 *
 */
public abstract class BaseOrgAndCostAccountListPlugin extends BaseListPlugin {

    /**
     * 日志对象
     */
    protected static final Log logger = LogFactory.getLog(BaseOrgAndCostAccountListPlugin.class);

    /**
     * 成本中心 下拉list
     */
    protected List<ComboItem> costCenterComboItemListBy;

    /**
     * 核算体系默认值是否置空
     */
    protected Boolean isCostAccountDef = Boolean.FALSE;

    /**
     * 核算组织是否已切换
     */
    private volatile boolean orgClick = false;

  /**
     * 期间下拉list
     */
    protected List<ComboItem> comboItems;

    /**
     * 初始化过滤面板时调用
     *
     * @param args 过滤面板初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Passes a null column-name restriction so that every linked column is rebuilt.
        filterContainerInit(args, null);
    }

    /**
     * 点击查询时，判断核算组织是否已切换
     *
     * @param args 过滤面板初始化参数
     */
    private void initClickEvent(FilterContainerInitArgs args) {
        // Decides whether the organization was switched. It compares the first selected value of
        // each "org." column with the first id in the cached organization JSON array.
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> iterator = filterColumns.iterator();
        String org = getPageCache().get(ORG_FIELD);

        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // With no selection, defaultValue stays an empty string, so an empty selection against
            // a cached organization counts as a switch.
            List<Object> selectValue = (List<Object>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(), commonFilterColumn);
            boolean selNotNull = selectValue != null && selectValue.size() > 0;
            Object defaultValue = "";
            if (selNotNull) {
                defaultValue = selectValue.get(0);
            }
            // 当前选择的组织与缓存的组织不同，视为切换了组织
            if (fieldName.startsWith("org.") && org != null && !"".equals(org)) {
                List<String> list = (List<String>) SerializationUtils.fromJsonString(org, List.class);
                String oldOrgId = list.get(0);
                if (!defaultValue.equals(oldOrgId)) {
                    orgClick = true;
                } else {
                    orgClick = false;
                }
            }
        }
    }

    /**
     * Narrows F7 lookups using the cached choices, matched by field-name prefix. The always-false
     * filter "1=0" returns no rows when the column this one depends on has nothing chosen.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();

        // Limits cost centers to enabled ones under the first cached organization. For example, a
        // cache of ["100"] gives accountorg = 100 and enable = "1".
        if (fieldName.startsWith(COSTCENTER_FIELD)) {// 成本中心
            List<Object> accountOrgIds = getOrgCache();
            if (CadEmptyUtils.isEmpty(accountOrgIds)) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                args.getQfilters().add(new QFilter("accountorg", "=", Long.parseLong(accountOrgIds.get(0).toString())).and(new QFilter("enable", "=", "1")));
            }
        } else if (fieldName.startsWith("costaccount")) {// 成本核算体系
            List<Object> orgIdList = getOrgCache();
            // Only a null cache blocks the lookup. An empty list is still passed on to
            // getCostAccounts.
            if (orgIdList == null) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                List<Long> costAccounts = getCostAccounts(orgIdList);
                QFilter idQf = new QFilter("id", "in", costAccounts);
                args.getQfilters().add(idQf);
            }
        } else if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) {// 核算组织
            // The organization lookup is blocked only when there are no organization options.
            // Otherwise no filter is added here.
            List<ComboItem> acctOrgs = getORGComboItemList();
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                args.getQfilters().add(QFilter.of("1=0"));
            }
        } else if (fieldName.startsWith("period")) {// 期间
            // Periods need a cached cost accounting system. The lookup shows non-adjustment
            // periods whose id is at least the configured start period (for example, start 5 gives
            // ids 5 and above) and whose type matches. If no settings row is found, no filter is
            // added.
            String costAccoutId = getPageCache().get(COSTACCOUNT_FIELD);
            if (CadEmptyUtils.isEmpty(costAccoutId)) {
                args.getQfilters().add(QFilter.of("1=0"));
            } else {
                DynamicObject sysCtrlEntity = getPeriodSetDynamicObject(Long.valueOf(costAccoutId));
                if (sysCtrlEntity != null) {
                    Long startPeriod = sysCtrlEntity.getLong("startperiod");
                    QFilter idQf = new QFilter("id", ">=", startPeriod);
                    idQf.and("periodtype", "=", sysCtrlEntity.getLong("periodtype"));
                    args.getQfilters().add(new QFilter("isadjustperiod", "=", false));
                    args.getQfilters().add(idQf);
                }
            }
        }
    }

    /**
     * 期间设置
     *
     * @param costaccountId 核算体系id
     * @return 期间设置数据
     */
    private DynamicObject getPeriodSetDynamicObject(Long costaccountId) {
        QFilter costaccountFilter = new QFilter("entry.costaccount", "=", costaccountId);
        // Reads the entry-level start period, current period and policy period type for one cost
        // accounting system, aliased to flat names for the getLong calls above.
        return QueryServiceHelper.queryOne("cal_sysctrlentity", "id,entry.startperiod startperiod,entry.currentperiod currentperiod,entry.calpolicy.periodtype periodtype", new QFilter[]{costaccountFilter});
    }

    /**
     * Lookup lists return before anything is reset or stored. A non-empty initName limits the
     * rebuild to columns whose field name contains it, for example only "period" after a cost
     * accounting system change.
     */
    private void filterContainerInit(FilterContainerInitArgs args, String initName) {
        // 参数初始化
        super.filterContainerInit(args);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
        if (listShowParameter.isLookUp()) {
            return;
        }

        this.filterContainerInitArgs = args;

        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // The cache is re-read on each pass because resetOrg rewrites it. The chain therefore
            // works when the organization column comes before the cost accounting system column,
            // and that column comes before period, since period reads the cost accounting system
            // that resetCostAccount caches.
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if (StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
                continue;
            }

            if (fieldName.startsWith(String.format("%s.", ORG_FIELD))) { // 核算组织
                resetOrg(commonFilterColumn, orgIdList);
            } else if (fieldName.startsWith(String.format("%s.", COSTACCOUNT_FIELD))) { // 成本核算体系
                resetCostAccount(commonFilterColumn, orgIdList);
            } else if (fieldName.startsWith("period.")) { // 期间
                String costAccoutId = getPageCache().get(COSTACCOUNT_FIELD);
                resetPeriod(commonFilterColumn, costAccoutId);
            } else if (fieldName.startsWith(String.format("%s.", COSTCENTER_FIELD))) { // 成本中心
                resetCostConter(commonFilterColumn);
            }
        }
    }

    /**
     * 处理下拉选项
     *
     * @param commonFilterColumn 成本中心过滤器
     */
    private void resetCostConter(CommonFilterColumn commonFilterColumn) {
        // 成本核算组织
        String useOrg = getPageCache().get(ORG_FIELD);
        // The cached organization is a JSON array, and only its first id drives the cost center
        // options.
        if (useOrg != null) {
            List<String> orgList = JSON.parseArray(useOrg, String.class);
            useOrg = orgList.get(0);
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(useOrg)) {
            costCenterComboItemListBy = getCostCenterComboItemListBy(useOrg);
            if (CollectionUtils.isEmpty(costCenterComboItemListBy)) {
                commonFilterColumn.setComboItems(new ArrayList<>());
                // costCenterFlag records whether any cost center options exist.
                // setCostConterValues reads it later to accept or blank a submitted cost center.
                getPageCache().put("costCenterFlag", "N");
            } else {
                commonFilterColumn.setComboItems(costCenterComboItemListBy);
                getPageCache().put("costCenterFlag", "Y");
            }
        } else {
            commonFilterColumn.setComboItems(new ArrayList<>());
            getPageCache().put("costCenterFlag", "N");
        }
    }

    /**
     * 核算组织
     *
     * @param commonFilterColumn 核算组织过滤器
     * @param orgIdList          缓存的组织id
     */
    protected void resetOrg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Clears the old options. When no organization is available it stops there and leaves the
        // cache unchanged.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> acctOrgs = getORGComboItemList();
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            return;
        }
        String defOrgId = null;

        commonFilterColumn.setComboItems(acctOrgs);
        // The default starts as the first option and is replaced by a hyperlink "org" parameter.
        // The check against "null" is there because concatenating a null with "" gives the text
        // "null".
        ComboItem item = acctOrgs.get(0);
        String defVal = item.getValue();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = formShowParameter.getCustomParam("source");
        if ("HyperLink".equals(source)) {
            String org = formShowParameter.getCustomParam("org") + "";
            if (!CadEmptyUtils.isEmpty(org) && !"null".equals(org)) {
                defVal = org;
            }
        }

        // A non-empty "org" page parameter takes precedence over the defaults above. Organizations
        // already cached take precedence over all of them.
        defOrgId = getCustomParam("org");
        defOrgId = StringUtils.isEmpty(defOrgId) ? defVal : defOrgId;

        if (CadEmptyUtils.isEmpty(orgIdList)) {
            orgIdList = Collections.singletonList(defOrgId);
        }

        commonFilterColumn.setDefaultValues(orgIdList);

        // The cost accounting system is read before putOrgCache, because putOrgCache blanks it.
        String costaccount = getPageCache().get(COSTACCOUNT_FIELD);
        putOrgCache(orgIdList);

        // Restores the earlier cost accounting system only if the new organization still offers
        // it. For example, a saved "7" comes back when "7" is among the options; otherwise it
        // stays blank.
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            List<ComboItem> accountItems = getCostAccountComboItemListBy(orgIdList);
            if (accountItems == null) {
                return;
            }
            for (ComboItem cbitem : accountItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    getPageCache().put(COSTACCOUNT_FIELD, costaccount);
                    break;
                }
            }
        }
    }

    /**
     * 根据核算组织选择核算体系
     */
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {

        // With no systems for the organization, the cache entry is removed and the column defaults
        // to "0".
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();

        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
        if (CollectionUtils.isEmpty(comboItems)) {
            getPageCache().remove(COSTACCOUNT_FIELD);
            commonFilterColumn.setDefaultValue("0");
            return;
        }

        commonFilterColumn.setComboItems(comboItems);
        ComboItem item = comboItems.get(0);
        // 界面传递的默认值
        String defVal = getCustomParam("costaccount");
        if (CadEmptyUtils.isEmpty(defVal)) {
            String costaccount = getPageCache().get(COSTACCOUNT_FIELD);
            for (ComboItem cbitem : comboItems) {
                if (cbitem.getValue().equals(costaccount)) {
                    defVal = costaccount;
                    break;
                }
            }
            if (CadEmptyUtils.isEmpty(defVal)) {
                defVal = item.getValue();
            }
        }

        // 需要时核算体系不设默认值
        defVal = isCostAccountDef ? "" :defVal;

        // A hyperlink "costaccount" parameter overrides everything, including the blank default
        // forced by isCostAccountDef. The result is then cached for the period column.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String source = formShowParameter.getCustomParam("source");
        if ("HyperLink".equals(source)) {
            String costaccount = formShowParameter.getCustomParam("costaccount") + "";
            if (!CadEmptyUtils.isEmpty(costaccount) && !"null".equals(costaccount)) {
                defVal = costaccount;
            }
        }
        commonFilterColumn.setDefaultValue(defVal);
        getPageCache().put(COSTACCOUNT_FIELD, defVal);
    }

    /**
     * 期间选项
     */
    protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccoutId) {
        // An empty system id becomes 0L. The options are stored in the comboItems field, which
        // setPeriodValue later uses to validate submitted periods.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        Long costAccout = 0L;
        if (StringUtils.isNotEmpty(costAccoutId)) {
            costAccout = Long.parseLong(costAccoutId);
        }

        comboItems = getPeriodComboItemsByLast(costAccout);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }

        // Appends the currently selected period when the new options do not include it, so the
        // column can still show it.
        dealSelectVal(comboItems, commonFilterColumn);

        commonFilterColumn.setComboItems(comboItems);
        String defVal = comboItems.get(0).getValue();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        boolean linkQuery = false;
        // The cast and lookup sit inside a try block, so a failure is only logged and is treated
        // as "not a link query".
        try {
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter) formShowParameter).getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        } catch (Exception e) {
            logger.error("getLinkQueryPkIdCollection error -> {}", e.getMessage());
        }
        // Link queries get no default period. Otherwise a hyperlink "period" parameter replaces
        // the first option.
        if (linkQuery) {
            defVal = "";
        } else {
            String source = formShowParameter.getCustomParam("source");
            if ("HyperLink".equals(source)) {
                String period = formShowParameter.getCustomParam("period") + "";
                if (!CadEmptyUtils.isEmpty(period) && !"null".equals(period)) {
                    defVal = period;
                }
            }
        }

        commonFilterColumn.setDefaultValue(defVal);
        getPageCache().put("period", defVal);
    }

    /**
     * Uses reflection to read the column's private "commonFilters" map, keyed by field name, and
     * takes the first selected value as a period id.
     */
    protected void dealSelectVal(List<ComboItem> listcomitem, CommonFilterColumn commonFilterColumn) {
        Map<String, List<Object>> valuemap = null;
        try {
            Field field = ReflectionUtils.findField(commonFilterColumn.getClass(), "commonFilters");
            AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
            valuemap = (Map<String, List<Object>>) field.get(commonFilterColumn);
        } catch (Exception ex) {
            logger.error("反射获取属性失败", ex);
        }

        if (valuemap != null && valuemap.containsKey(commonFilterColumn.getFieldName())) {
            List<Object> obj = valuemap.get(commonFilterColumn.getFieldName());
            if (CadEmptyUtils.isEmpty(obj) || obj.get(0) == null) {
                return;
            }
            try {
                Long periodId = Long.valueOf(obj.get(0).toString());
                boolean contain = false;
                // If the id is missing from the options, the period is loaded from the bd_period
                // cache and added with its name. For example, selecting "12" when only "10" and
                // "11" are offered adds period 12. A non-numeric value fails in Long.valueOf and
                // is logged.
                for (ComboItem item : listcomitem) {
                    if (item.getValue().equals(String.valueOf(periodId))) {
                        contain = true;
                    }
                }
                if (!contain) {
                    DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
                    if (periodDyn != null) {
                        ComboItem item = new ComboItem();
                        item.setCaption(new LocaleString(periodDyn.getString("name")));
                        item.setValue(periodDyn.getString("id"));
                        listcomitem.add(item);
                    }
                }
            } catch (Exception ex) {
                logger.info("处理出错", ex);
            }
        }
    }

    /**
     * filterContainerSearchClick：过滤面板的查询按钮事件
     *
     * @param e 入参
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {

        // initClickEvent must run before this method refreshes the cache, so that it compares the
        // submitted organization with the previous one.
        super.filterContainerSearchClick(e);
        initClickEvent(this.filterContainerInitArgs);

        // After an organization switch, the dependent cost center, cost accounting system and
        // period values are dropped.
        if (orgClick) {
            // 删除成本中心过滤值
            ClickEventHelper.deleteCustomFilter(e, COSTCENTER_FIELD + ".id");
            // 删除核算体系过滤值
            ClickEventHelper.deleteCustomFilter(e, COSTACCOUNT_FIELD + ".id");
            // 删除期间过滤值
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }

        // When the cost accounting system is the filter being changed, the old period no longer
        // applies and is removed.
        if (!CadEmptyUtils.isEmpty(e.getCurrentCommonFilter()) && "costaccount.id".equals(((List) e.getCurrentCommonFilter().get("FieldName")).get(0))) {
            ClickEventHelper.deleteCustomFilter(e, "period.id");
        }

        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");

        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }

        // Stays empty unless a period entry carries a value, in which case setPeriodValue has
        // nothing to check.
        Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);
        String orgIdStr = "";
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");

            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");

                if (CadEmptyUtils.isEmpty(vals)) {
                    continue;
                }

                orgIdStr = (String) vals.get(0);
                // The submitted organization is kept only if the user has permission for it in
                // this bill and app. Otherwise the organization and cost accounting system caches
                // are blanked, the org filter is dropped and all columns are rebuilt.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), AppIdHelper.getCurAppNum(this.getView()));
                if (CadEmptyUtils.isEmpty(orgIdStr) || !hasPermAccountOrgIds.contains(Long.parseLong(orgIdStr))) {
                    getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(new ArrayList<>()));
                    getPageCache().put(COSTACCOUNT_FIELD, "");
                    ClickEventHelper.deleteCustomFilter(e, "org.id");
                    filterContainerInit(this.filterContainerInitArgs);
                } else {
                    // Caching the new organization also blanks the cost accounting system. The
                    // full re-init then picks a system and periods that belong to it.
                    putOrgCache(vals);
                    filterContainerInit(this.filterContainerInitArgs);
                }
            } else if (String.format("%s.id", COSTACCOUNT_FIELD).equals(String.valueOf(names.get(0)))){

                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()){
                    continue;
                }
                String val = String.valueOf(vals.get(0));

                // Caches the chosen system and rebuilds only the period column for it.
                getPageCache().put(COSTACCOUNT_FIELD, val);
                filterContainerInit(this.filterContainerInitArgs, "period");

            } else if (String.format("%s.id", COSTCENTER_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                setCostConterValues(vals);
            } else if ("period.id".equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()){
                    continue;
                }
                // The period entry is kept and checked after the loop, so that it is validated
                // against options already rebuilt by organization or system entries in the same
                // loop.
                nowPeriodMap = map;
                String val = String.valueOf(vals.get(0));
                getPageCache().put("period", val);
            }
        }
        setPeriodValue(nowPeriodMap);
    }

    /**
     * 校验并缓存成本中心选择值
     *
     * @param vals 成本中心过滤值
     */
    private void setCostConterValues(List<Object> vals) {
        // An empty selection caches "" for the cost center. Replacing elements edits the submitted
        // filter values in place, so the query sees the result.
        if (vals == null || vals.isEmpty()) {
            getPageCache().put("costcenter", "");
            return;
        }
        String costcenter = getPageCache().get("costCenterFlag");
        // When the flag is "N", any cost center is blanked. When it is "Y", a value outside the
        // options is blanked; for example, options {"1","2"} with "3" selected becomes "". Without
        // a flag, the value is kept.
        if ("N".equals(costcenter)) {
            vals.clear();
            vals.add("");
        } else if ("Y".equals(costcenter) && !CadEmptyUtils.isEmpty(costCenterComboItemListBy)) {
            Set<String> costCenterIdsSet = costCenterComboItemListBy.stream().map(o -> o.getValue()).collect(Collectors.toSet());
            if (!costCenterIdsSet.contains(vals.get(0))) {
                vals.clear();
                vals.add("");
            }
        }
        String val = String.valueOf(vals.get(0));
        getPageCache().put("costcenter", val);
    }


    /**
     * 设置期间选择值
     */
    private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
        // Runs only when a period was submitted.
        if (CadEmptyUtils.isEmpty(nowPeriodMap)){
            return;
        }
        // 期间为空
        if (CadEmptyUtils.isEmpty(comboItems)) {
            // With no period options, the submitted period is blanked in place.
            List<Object> value = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(value)) {
                value.clear();
                value.add("");
                getPageCache().put("period", "");
            }
        } else {
            List<Object> values = nowPeriodMap.get("Value");
            if (!CadEmptyUtils.isEmpty(values)) {
                Set<String> collect = comboItems.stream().map(o -> o.getValue()).collect(Collectors.toSet());
                // A valid non-empty selection was already cached in the loop, so only the blank
                // and out-of-range cases are written here. For example, with options "10" and
                // "11", a selection of "9" becomes "10".
                if ("".equals(values.get(0))) {
                    // 期间选择的为空值
                    this.getView().getPageCache().put("period", "");
                } else if (!collect.contains(values.get(0))) {
                    // 期间选择的值不在可选范围内，重置为第一个可选期间
                    values.clear();
                    values.add(comboItems.get(0).getValue());
                    this.getView().getPageCache().put("period", comboItems.get(0).getValue());
                }
            }
        }
    }

    /**
     * 缓存组织，并清空核算体系缓存
     */
    protected void putOrgCache(List<Object> vals) {
        // Stores the organizations as a JSON array and blanks the cost accounting system, so it is
        // resolved again for the new organization.
        this.getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
        this.getPageCache().put(COSTACCOUNT_FIELD, "");
    }

    /**
     * 组织
     */
    protected List<Object> getOrgCache() {
        // Returns null when nothing is cached. Otherwise it returns the list parsed back from
        // JSON.
        String orgId = getPageCache().get(ORG_FIELD);
        if (StringUtils.isNotEmpty(orgId)) {
            return SerializationUtils.fromJsonString(orgId, List.class);
        }
        return null;
    }

    /**
     * 打开单据前调用，把选择的核算组织、核算体系、成本中心传递到单据
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();

        List<Object> orgCache = getOrgCache();
        String costCenter = getPageCache().get(COSTCENTER_FIELD);
        String costAccount = getPageCache().get(COSTACCOUNT_FIELD);

        // Passes only the first cached organization, or "0" when none is cached, together with the
        // cached system and cost center.
        bsp.setCustomParam(ORG_FIELD, orgCache != null && !CadEmptyUtils.isEmpty(orgCache) ? orgCache.get(0) : "0");
        bsp.setCustomParam(COSTACCOUNT_FIELD, costAccount);
        bsp.setCustomParam(COSTCENTER_FIELD, costCenter);
    }

    /**
     * Builds a production-organization filter only when no "manuorg" is cached, an organization is
     * cached, and that organization has multi-factory enabled. In every other case it returns
     * null.
     */
    protected QFilter getManuOrgQFilter() {
        QFilter manuOrgQf = null;
        String manuOrgId = getPageCache().get("manuorg");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(manuOrgId)) {
            List<Object> orgCache = this.getOrgCache();
            if (orgCache != null) {
                String orgId = String.valueOf(orgCache.get(0));
                boolean enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(orgId));
                if (enableMultiFactory && !kd.bos.dataentity.utils.StringUtils.isEmpty(orgId)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // Id 0 is added to the permitted organizations, so [21, 22] becomes
                        // "manuorg in [21, 22, 0]". With no permitted organizations, only manuorg
                        // = 0 matches.
                        userHasPermProOrgsByAccOrg.add(0L);
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {
                        manuOrgQf = new QFilter("manuorg", "=", 0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }


    /**
     * 获取界面传递参数
     * @param key 参数名
     * @return 参数值，为空时返回null
     */
    protected String getCustomParam(String key) {
        // Returns null for an absent or empty parameter. Any exception is logged and also gives
        // null.
        try {
            Object pageOrg = this.getView().getFormShowParameter().getCustomParam(key);
            if (pageOrg == null || CadEmptyUtils.isEmpty(pageOrg.toString())) {
                return null;
            } else {
                return String.valueOf(pageOrg);
            }
        } catch (Exception ex) {
            logger.error("转换报错：", ex);
        }
        return null;
    }



}
