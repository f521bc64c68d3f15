// Stand-in host: the entry class; opens forms, bills, lists and reports on the store's data and gives callers the user's actions.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;

public final class Host {
    private Host() {
    }

    /** args: dataFile, formId [, pkId | "new"]. A bill entity opens as its list (or the bill with a pkId or "new"); "list:x" and "bill:x" choose. */
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: Host <dataFile> <formId> [pkId|new]");
            System.exit(2);
        }
        Store.load(args[0]);
        String formId = args[1];
        String pk = args.length > 2 ? args[2] : null;
        String pkId = "new".equals(pk) ? null : pk;
        FormView view;
        if (formId.startsWith("list:")) {
            view = openList(formId.substring(5));
        } else if (formId.startsWith("bill:")) {
            view = openBill(formId.substring(5), pkId);
        } else if ("bill".equals(FormMeta.of(formId).getType())) {
            view = pk == null ? openList(formId) : openBill(formId, pkId);
        } else {
            view = openForm(formId);
        }
        System.out.print(describe(view));
    }

    // ---------------------------------------------------------------- opening

    /**
     * Opens a form from its show parameter as a child of the parent (null: a top form); the view type follows the parameter and the metadata.
     * The view takes its app from the parent or the metadata when the parameter names none.
     */
    public static FormView show(FormShowParameter p, IFormView parent) {
        FormView view;
        if (p instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) p, parent);
        } else if ("report".equals(FormMeta.of(p.getFormId()).getType())) {
            view = new ReportView(reportParameter(p), parent);
        } else {
            view = new FormView(p, parent);
        }
        view.open();
        return view;
    }

    /** Opens a form (dialog, home page, card, report) with custom params; a card opens on its home page (its parent). */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        String parentForm = FormMeta.of(formId).getParent();
        FormView home = parentForm == null ? null : openForm(parentForm, customParams);
        FormView card = home == null ? null : home.getCard(formId);
        if (card != null) {
            return card;
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return show(p, home);
    }

    public static FormView openForm(String formId) {
        return openForm(formId, null);
    }

    /** Opens a bill form: the stored bill with that id, or a new one when pkId is null. */
    public static FormView openBill(String entity, Object pkId, Map<String, Object> customParams) {
        BillShowParameter p = billParameter(entity, pkId);
        p.setCustomParams(customParams);
        return show(p, null);
    }

    public static FormView openBill(String entity, Object pkId) {
        return openBill(entity, pkId, null);
    }

    /** The show parameter of a bill: the stored one with that id (edit), or a new one when pkId is null. */
    public static BillShowParameter billParameter(String entity, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(pkId);
        p.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return p;
    }

    /** Opens the list of an entity (its list plugins, filter panel and first query). */
    public static ListView openList(String entity, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setCustomParams(customParams);
        return (ListView) show(p, null);
    }

    public static ListView openList(String entity) {
        return openList(entity, null);
    }

    // ---------------------------------------------------------------- user actions

    public static void setValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** An edit of an entry cell: the row becomes the entry's current row first, as the client focuses it. */
    public static void setValue(IFormView view, String key, Object value, int row) {
        String entry = fv(view).getMeta().entryOf(key);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        view.getModel().setValue(key, value, row);
    }

    /** A click on a control (heard by the plugins that added click listeners). */
    public static void click(IFormView view, String key) {
        fv(view).click(key);
    }

    /** A toolbar item click; false when a plugin cancelled it. */
    public static boolean itemClick(IFormView view, String itemKey) {
        return fv(view).itemClick(itemKey, null);
    }

    /** A toolbar item click bound to an operation, which runs unless the click is cancelled. */
    public static boolean itemClick(IFormView view, String itemKey, String operationKey) {
        return fv(view).itemClick(itemKey, operationKey);
    }

    /** An operation (save, submit, audit, unaudit, delete, new, or a plain one such as trackup); null when beforeDoOperation cancelled it. */
    public static OperationResult invokeOperation(IFormView view, String operationKey) {
        return view.invokeOperation(operationKey);
    }

    /** F7 on a header reference field: the rows offered, or null when a listener cancelled it. */
    public static List<DynamicObject> f7(IFormView view, String fieldKey) {
        return fv(view).f7(fieldKey, -1);
    }

    /** F7 on an entry reference field of the given row. */
    public static List<DynamicObject> f7(IFormView view, String fieldKey, int row) {
        return fv(view).f7(fieldKey, row);
    }

    /** The open child form with that form id returns the data (null: none) and closes; the parent's plugin gets closedCallBack. */
    public static FormView closeChild(IFormView view, String childFormId, Object returnData) {
        return fv(view).closeChild(childFormId, returnData);
    }

    /** Answers the last confirm box; the listener's plugin gets confirmCallBack. */
    public static void answerConfirm(IFormView view, MessageBoxResult result) {
        fv(view).answerConfirm(result);
    }

    /** Selects a tab page; the tab's listeners get tabSelected. */
    public static void selectTab(IFormView view, String tabKey, String pageKey) {
        Control c = view.getControl(tabKey);
        if (!(c instanceof Tab)) {
            throw new IllegalArgumentException("no tab " + tabKey);
        }
        ((Tab) c).activeTab(pageKey);
    }

    /** The user selects rows (0-based) of an entry grid. */
    public static void selectEntryRows(IFormView view, String entryKey, int... rows) {
        ((EntryGrid) view.getControl(entryKey)).selectRows(rows);
    }

    // ---------------------------------------------------------------- lists

    public static void setFilterValue(ListView list, String fieldName, Object... values) {
        list.setFilterValue(fieldName, values);
    }

    /** Search: filterContainerSearchClick, setFilter, and the rows that the filters select. */
    public static List<DynamicObject> search(ListView list) {
        return list.search();
    }

    /** F7 on a filter column (e.g. "costcenter.id"): the rows offered, or null when cancelled. */
    public static List<DynamicObject> filterF7(ListView list, String fieldName) {
        return list.filterF7(fieldName);
    }

    public static void selectRows(ListView list, Object... pkIds) {
        list.selectRows(pkIds);
    }

    /** Opens a bill from the list (pkId null: new): beforeShowBill, then the bill form unless cancelled (null then). */
    public static FormView showBill(ListView list, Object pkId) {
        return list.showBill(pkId);
    }

    // ---------------------------------------------------------------- import

    /**
     * Import of a reference value: the candidates are the ids of rows of the field's entity whose number is the search value;
     * the bill plugins get queryImportBasedata (source: the imported row) and may narrow them. Returns the candidates left.
     */
    public static List<Object> importBasedata(IFormView view, Map<String, Object> sourceRow, String fieldKey, Object searchValue) {
        DynamicProperty p = ((FormView) view).getMeta().field(fieldKey);
        String entity = ((BasedataProp) p).getBaseEntityId();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : FormView.select(entity, Collections.singletonList(new QFilter("number", "=", searchValue)))) {
            ids.add(r.getPkValue());
        }
        Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
        found.put(new BasedataItem(entity, p.getName(), searchValue), ids);
        QueryImportBasedataEventArgs e = new QueryImportBasedataEventArgs(new RowMapper(sourceRow), found);
        for (AbstractFormPlugin pl : fv(view).getPlugins()) {
            if (pl instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) pl).queryImportBasedata(e);
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- printing

    public static String describe(IFormView view) {
        return fv(view).describe();
    }

    private static FormView fv(IFormView view) {
        if (!(view instanceof FormView)) {
            throw new IllegalArgumentException("not a host view: " + view);
        }
        return (FormView) view;
    }

    /** A report opens with a report show parameter: the one given, or a copy of a plain one. */
    private static ReportShowParameter reportParameter(FormShowParameter from) {
        if (from instanceof ReportShowParameter) {
            return (ReportShowParameter) from;
        }
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(from.getFormId());
        p.setPageId(from.getPageId());
        p.setParentPageId(from.getParentPageId());
        p.setAppId(from.getAppId());
        p.setCaption(from.getCaption());
        p.setStatus(from.getStatus());
        p.setHasRight(from.isHasRight());
        p.setCloseCallBack(from.getCloseCallBack());
        p.setCustomParams(from.getCustomParams());
        p.getOpenStyle().setShowType(from.getOpenStyle().getShowType());
        return p;
    }
}
