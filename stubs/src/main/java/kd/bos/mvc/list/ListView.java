// Stand-in for the host platform's list view: the filter panel (common filter columns), the list query, row selection, opening bills and list operations.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.OperationService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * This stub gives the filter panel a common filter column only for those of four fixed fields that
 * the entity has, whereas the platform builds the common filter columns from the filter settings
 * in the list's metadata. The stub also applies the order-by text by sorting the selected rows
 * itself, while the platform passes the order-by to the list's data query.
 */
public class ListView extends FormView implements IListView {
    /** The common filter columns a list gets when its entity has the field. */
    private static final String[] COMMON_FILTERS = {"org.id", "costaccount.id", "period.id", "costcenter.id"};
    private final List<FilterColumn> columns = new ArrayList<>();
    private Map<String, List<Object>> currentCommonFilter;
    private List<Map<String, List<Object>>> lastCustomFilter = new ArrayList<>();
    private List<QFilter> lastFilters = new ArrayList<>();
    private String lastOrderBy;
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter param, IFormView parent) {
        super(param, parent, param.getBillFormId());
    }

    /** Creates the entity's list plugins; fires initialize, registerListener, beforeBindData, afterBindData, filterContainerInit; then lists the rows. */
    public void open() {
        model = new FormDataModel(this, meta);
        model.createNewData();
        initPlugins(meta.getListPlugins());
        bindData();
        initFilterContainer();
        runQuery(customFromColumns());
    }

    public String getBillFormId() {
        return meta.getName();
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) param;
    }

    public IListModel getListModel() {
        return () -> (MainEntityType) meta.getEntityType();
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public void refresh() {
        runQuery(lastCustomFilter);
    }

    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if ("filtercontainerap".equals(key)) {
            return new Container();
        }
        return super.createControl(key);
    }

    public void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    // ---------------------------------------------------------------- filter panel

    protected void initFilterContainer() {
        columns.clear();
        for (String f : COMMON_FILTERS) {
            if (meta.getEntityType().getProperty(baseField(f)) != null) {
                columns.add(new CommonFilterColumn(f));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, new FilterContainerInitEvent(columns));
        fireList(p -> p.filterContainerInit(args));
        for (FilterColumn c : columns) {
            CommonFilterColumn cc = (CommonFilterColumn) c;
            if (cc.getSelectedValues() == null) {
                cc.setSelectedValues(texts(cc.getDefaultValues()));
            }
        }
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : columns) {
            if (c.getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }

    /** Host helper: the user picks values in a common filter column (it becomes the current common filter). */
    public void setFilterValue(String fieldName, Object... values) {
        CommonFilterColumn c = getFilterColumn(fieldName);
        if (c == null) {
            throw new IllegalArgumentException(meta.getName() + " list has no filter column " + fieldName);
        }
        List<Object> vals = new ArrayList<>();
        for (Object v : values) {
            vals.add(v == null ? "" : String.valueOf(v));
        }
        c.setSelectedValues(vals);
        currentCommonFilter = entry(fieldName, vals);
    }

    /** Host helper: a click on search: filterContainerSearchClick, then setFilter, and the rows that the filters select. */
    public List<DynamicObject> search() {
        List<Map<String, List<Object>>> custom = customFromColumns();
        SearchClickEvent sce = new SearchClickEvent();
        sce.getFilterValues().put("customfilter", custom);
        Map<String, List<Object>> current = currentCommonFilter == null ? new LinkedHashMap<>()
                : entry(currentCommonFilter.get("FieldName").get(0).toString(), new ArrayList<>(currentCommonFilter.get("Value")));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, sce, current);
        fireList(p -> p.filterContainerSearchClick(args));
        List<Map<String, List<Object>>> after = sce.getFilterValues().get("customfilter");
        if (after == null) {
            after = new ArrayList<>();
        }
        for (FilterColumn c : columns) {
            CommonFilterColumn cc = (CommonFilterColumn) c;
            Map<String, List<Object>> m = find(after, cc.getFieldName());
            cc.setSelectedValues(m != null && m.get("Value") != null ? new ArrayList<>(m.get("Value")) : texts(cc.getDefaultValues()));
        }
        currentCommonFilter = null;
        log("search " + after);
        return runQuery(after);
    }

    /** Host helper: F7 on a filter column: filterContainerBeforeF7Select; the rows of the referenced entity that pass, or null when cancelled. */
    public List<DynamicObject> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        if (e.isCancel()) {
            return null;
        }
        DynamicProperty p = meta.getEntityType().getProperty(baseField(fieldName));
        if (!(p instanceof BasedataProp)) {
            throw new IllegalArgumentException(meta.getName() + "." + fieldName + " is not a reference field");
        }
        return select(((BasedataProp) p).getBaseEntityId(), e.getQfilters());
    }

    /** The field of a filter column: "org" for "org.id". */
    private static String baseField(String fieldName) {
        int dot = fieldName.indexOf('.');
        return dot < 0 ? fieldName : fieldName.substring(0, dot);
    }

    private List<Map<String, List<Object>>> customFromColumns() {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        for (FilterColumn c : columns) {
            List<Object> sel = ((CommonFilterColumn) c).getSelectedValues();
            if (sel != null) {
                custom.add(entry(c.getFieldName(), new ArrayList<>(sel)));
            }
        }
        return custom;
    }

    private static Map<String, List<Object>> entry(String fieldName, List<Object> values) {
        Map<String, List<Object>> m = new LinkedHashMap<>();
        List<Object> names = new ArrayList<>();
        names.add(fieldName);
        m.put("FieldName", names);
        m.put("Value", values);
        return m;
    }

    private static Map<String, List<Object>> find(List<Map<String, List<Object>>> custom, String fieldName) {
        for (Map<String, List<Object>> m : custom) {
            List<Object> names = m == null ? null : m.get("FieldName");
            if (names != null && !names.isEmpty() && fieldName.equals(String.valueOf(names.get(0)))) {
                return m;
            }
        }
        return null;
    }

    private static List<Object> texts(List<Object> values) {
        List<Object> list = new ArrayList<>();
        for (Object v : values) {
            if (v != null) {
                list.add(String.valueOf(v));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- query

    /** Filters from the filter values, the show parameter and linked ids; setFilter; the rows selected, in the order asked for. */
    protected List<DynamicObject> runQuery(List<Map<String, List<Object>>> custom) {
        lastCustomFilter = custom;
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> m : custom) {
            List<Object> names = m == null ? null : m.get("FieldName");
            if (names == null || names.isEmpty()) {
                continue;
            }
            List<Object> vals = new ArrayList<>();
            for (Object v : m.get("Value") == null ? new ArrayList<>() : m.get("Value")) {
                if (v != null && !v.toString().trim().isEmpty()) {
                    vals.add(key(v));
                }
            }
            if (!vals.isEmpty()) {
                filters.add(vals.size() == 1 ? new QFilter(names.get(0).toString(), "=", vals.get(0)) : new QFilter(names.get(0).toString(), "in", vals));
            }
        }
        ListShowParameter lp = getListShowParameter();
        filters.addAll(lp.getListFilterParameter().getAllFilters());
        if (lp.getLinkQueryPkIdCollection() != null && !lp.getLinkQueryPkIdCollection().isEmpty()) {
            filters.add(new QFilter("id", "in", new ArrayList<>(lp.getLinkQueryPkIdCollection())));
        }
        Object serialized = lp.getCustomParam("filter");
        if (serialized instanceof String && !((String) serialized).isEmpty()) {
            filters.add(QFilter.fromSerializedString((String) serialized));
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        e.setOrderBy(lp.getListFilterParameter().getOrderBy());
        fireList(p -> p.setFilter(e));
        lastFilters = e.getQFilters();
        lastOrderBy = e.getOrderBy();
        rows = select(meta.getName(), lastFilters);
        if (lastOrderBy != null && !lastOrderBy.trim().isEmpty()) {
            rows.sort(order(lastOrderBy));
        }
        return rows;
    }

    private static Object key(Object v) {
        String s = v.toString().trim();
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            boolean desc = t.length > 1 && "desc".equalsIgnoreCase(t[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = sortKey(a.get(t[0]));
                Object y = sortKey(b.get(t[0]));
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
            };
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        return cmp;
    }

    private static Object sortKey(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        return v instanceof Comparable ? v : v == null ? null : v.toString();
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Host helper: the user selects rows by primary key. */
    public void selectRows(Object... pkIds) {
        getBillList().selectRows(pkIds);
    }

    // ---------------------------------------------------------------- bills and operations

    /** Host helper: opens a bill (pkId null: a new one): beforeShowBill; unless cancelled the bill form, as a child of this list. */
    public FormView showBill(Object pkId) {
        BillShowParameter bsp = Host.billParameter(meta.getName(), pkId);
        bsp.setAppId(param.getAppId());
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bsp);
        fireList(p -> p.beforeShowBill(e));
        if (e.isCancel()) {
            log("showBill " + pkId + " cancelled");
            return null;
        }
        showForm(bsp);
        return findChild(bsp.getPageId());
    }

    protected boolean isServiceOperation(String key) {
        return meta.hasOperation(key) || SERVICE_OPERATIONS.contains(key);
    }

    protected OperationResult doOperation(String key) {
        if ("new".equals(key)) {
            OperationResult r = new OperationResult(key);
            r.setSuccess(showBill(null) != null);
            return r;
        }
        if ("refresh".equals(key)) {
            refresh();
            return new OperationResult(key);
        }
        if (isServiceOperation(key)) {
            Object[] pks = getSelectedRows().getPrimaryKeyValues();
            if (pks.length == 0) {
                OperationResult r = new OperationResult(key);
                r.setSuccess(false);
                r.setMessage("请选择要执行操作的数据。");
                return r;
            }
            OperationResult r = OperationService.execute(meta.getName(), key, pks);
            refresh();
            return r;
        }
        return new OperationResult(key);
    }

    protected void describeData(StringBuilder sb) {
        sb.append("  list of ").append(meta.getName()).append('\n');
        for (FilterColumn c : columns) {
            sb.append("  filter ").append(c).append('\n');
        }
        sb.append("  filters: ").append(lastFilters).append(lastOrderBy == null ? "" : " order by " + lastOrderBy).append('\n');
        sb.append("  rows: ").append(rows.size()).append('\n');
        for (DynamicObject r : rows) {
            sb.append("    ").append(row(r)).append('\n');
        }
        if (!getSelectedRows().isEmpty()) {
            sb.append("  selected: ").append(getSelectedRows()).append('\n');
        }
    }
}
