// Stand-in for the host platform's form view: runs a form's plugins and records what the view shows (messages, forms, visibility, enablement, client calls).
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.OperationService;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Runs a form in process: plugins get the form events, but messages, confirm boxes, shown forms
 * and client calls are recorded for reading back instead of going to a browser client.
 */
public class FormView implements IFormView {
    /** The operations that the operation service runs (on a bill form, or on a list's selected rows). */
    protected static final List<String> SERVICE_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");
    protected final FormShowParameter param;
    protected final IFormView parent;
    protected final FormMeta meta;
    protected FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<FormView> cards = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    private final IPageCache cache = new IPageCache() {
        public String get(String key) {
            return pageCache.get(key);
        }

        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        public void remove(String key) {
            pageCache.remove(key);
        }
    };

    /**
     * Calls are recorded and logged, never sent to a client as on the platform.
     */
    private final IClientViewProxy proxy = (key, method, args) -> {
        clientCalls.add(new Object[]{key, method, args});
        log("client " + key + "." + method + Arrays.deepToString(args));
        onClientCall(key, method, args);
    };

    public FormView(FormShowParameter param, IFormView parent) {
        this(param, parent, param.getFormId());
    }

    /** entity: the form or entity whose metadata the view runs (a list passes its bill entity). */
    protected FormView(FormShowParameter param, IFormView parent, String entity) {
        this.param = param;
        this.parent = parent;
        this.meta = FormMeta.of(entity);
        if (param.getAppId() == null) {
            param.setAppId(parent != null && parent.getFormShowParameter().getAppId() != null
                    ? parent.getFormShowParameter().getAppId() : meta.getApp());
        }
    }

    // ---------------------------------------------------------------- opening

    /** Creates the plugins and fires initialize, registerListener, afterCreateNewData or the load, beforeBindData, afterBindData. */
    public void open() {
        model = new FormDataModel(this, meta);
        initPlugins(meta.getPlugins());
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        boolean stored = pk != null && DynamicObject.toLong(pk) != 0L;
        if (stored && !model.load(pk)) {
            showErrorNotification("数据不存在或已被删除。");
            stored = false;
        }
        if (stored) {
            if (param.getStatus() == OperationStatus.ADDNEW) {
                param.setStatus(OperationStatus.EDIT);
            }
        } else {
            createNewData();
        }
        bindData();
        openCards();
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** The data is created anew and bound again (a card told to reload, the operation "new"). */
    private void reload() {
        createNewData();
        bindData();
    }

    private void createNewData() {
        model.createNewData();
        fire(p -> p.afterCreateNewData(new EventObject(model)));
    }

    /** Creates the plugins of those classes; fires initialize and registerListener. */
    protected void initPlugins(List<String> classNames) {
        for (String cls : classNames) {
            AbstractFormPlugin p = OperationService.newInstance(cls, AbstractFormPlugin.class);
            p.setView(this);
            plugins.add(p);
        }
        fire(p -> p.initialize());
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
    }

    protected void openCards() {
        for (String card : meta.getCards()) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(card);
            p.getOpenStyle().setShowType(ShowType.InContainer);
            p.getOpenStyle().setTargetKey("gridcontainerap");
            p.setAppId(param.getAppId());
            p.setParentPageId(getPageId());
            cards.add(Host.show(p, this));
        }
    }

    /** A client call "trigger" on the card container makes every card reload. */
    protected void onClientCall(String key, String method, Object[] args) {
        if ("trigger".equals(method) && "gridcontainerap".equals(key)) {
            for (FormView card : cards) {
                card.reload();
            }
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        log("propertyChanged " + e.getProperty().getName() + " = " + show(e.getChangeSet()[0].getNewValue()));
        fire(p -> p.propertyChanged(e));
    }

    // ---------------------------------------------------------------- IFormView

    public String getPageId() {
        return param.getPageId();
    }

    public FormMeta getMeta() {
        return meta;
    }

    public String getEntityId() {
        return meta.getName();
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        if (!controls.containsKey(key)) {
            Control c = createControl(key);
            if (c != null) {
                c.setKey(key);
                c.setView(this);
            }
            controls.put(key, c);
        }
        return (T) controls.get(key);
    }

    /** The control for a key: named in the metadata, a field's edit, an entry's grid, or a conventional key; null otherwise. */
    protected Control createControl(String key) {
        Map<String, String> named = meta.getControls();
        if (named.get(key) != null) {
            return controlOfType(named.get(key));
        }
        DynamicProperty p = meta.field(key);
        if (p instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (p != null && !(p instanceof EntryProp)) {
            return "text".equals(p.getKind()) || "combo".equals(p.getKind()) ? new TextEdit() : new FieldEdit();
        }
        if (meta.getEntries().contains(key)) {
            return new EntryGrid();
        }
        switch (key) {
            case "toolbarap":
            case "tbmain":
                return new Toolbar();
            case "commonfs":
                return new FilterGrid();
            case "navigationbar":
                return new TreeMenu();
            case "tabap":
            case "_submaintab_":
                return new Tab();
            case "gridcontainerap":
                return new Container();
            case "reportlistap":
                return controlOfType("kd.bos.report.ReportList");
            case "reportfilterap":
                return controlOfType("kd.bos.report.filter.ReportFilter");
            default:
                return named.containsKey(key) ? new Label() : null;
        }
    }

    /** A control of a short type name (label, tab, treemenu, toolbar, entrygrid, filtergrid, container, text, basedata, mulbasedata) or a class name. */
    protected Control controlOfType(String type) {
        switch (type.toLowerCase()) {
            case "label": return new Label();
            case "tab": return new Tab();
            case "treemenu": return new TreeMenu();
            case "toolbar": return new Toolbar();
            case "entrygrid": return new EntryGrid();
            case "filtergrid": return new FilterGrid();
            case "container": return new Container();
            case "text": return new TextEdit();
            case "basedata": return new BasedataEdit();
            case "mulbasedata": return new MulBasedataEdit();
            case "billlist": return new kd.bos.list.BillList();
            default:
                return OperationService.newInstance(type, Control.class);
        }
    }

    public IPageCache getPageCache() {
        return cache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) proxy : null;
    }

    public void showTipNotification(String msg) {
        notify("tip", msg);
    }

    public void showSuccessNotification(String msg) {
        notify("success", msg);
    }

    public void showErrorNotification(String msg) {
        notify("error", msg);
    }

    /**
     * The box is only recorded; its callback fires when answerConfirm is called, not on a user's
     * click as on the platform.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, listener));
        notify("confirm", msg);
    }

    /**
     * The child form opens at once in this process through Host.show and is kept for findChild,
     * rather than being sent to the client.
     */
    public void showForm(FormShowParameter p) {
        if (p.getAppId() == null) {
            p.setAppId(param.getAppId());
        }
        p.setParentPageId(getPageId());
        shownForms.add(p);
        log("showForm " + p);
        children.add(Host.show(p, this));
    }

    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
            log("setVisible " + k + " " + value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
            log("setEnable " + k + " " + value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
            log("setEnable " + k + "[" + row + "] " + value);
        }
    }

    /**
     * Does nothing here, whereas the platform sends the control's current value to the client.
     */
    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(props);
    }

    public void returnDataToParent(Object data) {
        this.returnData = data;
        log("returnDataToParent " + data);
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        log("close");
        if (parent instanceof FormView) {
            ((FormView) parent).childClosed(this);
        }
    }

    /** Fires closedCallBack on the plugin that the child's CloseCallBack names. */
    protected void childClosed(FormView child) {
        CloseCallBack cb = child.getFormShowParameter().getCloseCallBack();
        if (cb == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), child.getReturnData());
        fire(p -> {
            if (cb.getPlugin() == p || cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(e);
            }
        });
    }

    /** beforeDoOperation; unless cancelled the operation (the operation service for save, submit, audit, ...); afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log("operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult r = doOperation(operateKey);
        log("operation " + operateKey + ": " + r);
        if (r == null) {
            return null;
        }
        if (!r.isSuccess() && r.getMessage() != null) {
            showErrorNotification(r.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, r);
        fire(p -> p.afterDoOperation(after));
        return r;
    }

    protected boolean isServiceOperation(String key) {
        return meta.hasOperation(key) || SERVICE_OPERATIONS.contains(key) && "bill".equals(meta.getType());
    }

    protected OperationResult doOperation(String key) {
        if (isServiceOperation(key)) {
            DynamicObject bill = model.getDataEntity();
            OperationResult r = OperationService.execute(meta.getName(), key, new DynamicObject[]{bill});
            if (r.isSuccess() && !"delete".equals(key) && model.load(bill.getPkValue())) {
                param.setStatus(OperationStatus.EDIT);
            }
            return r;
        }
        if ("new".equals(key)) {
            param.setStatus(OperationStatus.ADDNEW);
            if (param instanceof BillShowParameter) {
                ((BillShowParameter) param).setPkId(null);
            }
            reload();
        } else if ("close".equals(key)) {
            close();
        } else if ("refresh".equals(key) && model.load(model.getDataEntity().getPkValue())) {
            bindData();
        }
        return new OperationResult(key);
    }

    // ---------------------------------------------------------------- host actions

    /** Host helper: a click on a control, heard by the listeners that plugins added. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException(meta.getName() + " has no control " + key);
        }
        c.fireClick();
    }

    /** Host helper: a toolbar item click: beforeItemClick and itemClick on every plugin; unless cancelled, the item's operation (if given). */
    public boolean itemClick(String itemKey, String operationKey) {
        Control bar = getControl("toolbarap");
        Object source = bar == null ? this : bar;
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey, operationKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            log("itemClick " + itemKey + " cancelled");
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(source, itemKey, operationKey);
        fire(p -> p.itemClick(e));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
        return true;
    }

    /** Host helper: F7 on a reference field: the before-F7 listeners may filter or cancel; the rows of the referenced entity that pass, or null when cancelled. */
    public List<DynamicObject> f7(String key, int row) {
        DynamicProperty p = meta.field(key);
        String entity = p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId()
                : p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        if (entity == null) {
            throw new IllegalArgumentException(meta.getName() + "." + key + " is not a reference field");
        }
        Control c = getControl(key);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(entity);
        lp.setLookUp(true);
        lp.setAppId(param.getAppId());
        String entry = meta.entryOf(key);
        if (row < 0 && entry != null) {
            row = model.getEntryCurrentRowIndex(entry);
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, row, lp);
        if (c instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            log("f7 " + key + " cancelled");
            return null;
        }
        return select(entity, lp.getListFilterParameter().getAllFilters());
    }

    /** Host helper: the stored rows of an entity that every filter selects. */
    public static List<DynamicObject> select(String entity, List<QFilter> filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject r : Store.rows(entity)) {
            if (filters.stream().allMatch(f -> f == null || f.test(r))) {
                rows.add(r);
            }
        }
        return rows;
    }

    /** Host helper: answers the last open confirm box; confirmCallBack goes to the listener's plugin. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm box is open on " + meta.getName());
        }
        ConfirmCallBackListener l = confirms.remove(confirms.size() - 1).listener;
        log("answerConfirm " + result);
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        fire(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    /** Host helper: the last open child form with that form id (or bill form id for a list), or null. */
    public FormView findChild(String formIdOrPageId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView c = children.get(i);
            FormShowParameter p = c.getFormShowParameter();
            if (!c.isClosed() && (formIdOrPageId.equals(p.getPageId()) || formIdOrPageId.equals(p.getFormId())
                    || p instanceof ListShowParameter && formIdOrPageId.equals(((ListShowParameter) p).getBillFormId()))) {
                return c;
            }
        }
        return null;
    }

    /** Host helper: the child form returns data and closes (firing closedCallBack here). */
    public FormView closeChild(String childFormId, Object data) {
        FormView c = findChild(childFormId);
        if (c == null) {
            throw new IllegalStateException(meta.getName() + " has no open child " + childFormId);
        }
        if (data != null) {
            c.returnDataToParent(data);
        }
        c.close();
        return c;
    }

    // ---------------------------------------------------------------- records

    protected void notify(String kind, String msg) {
        notifications.add(new String[]{kind, msg});
        log(kind + ": " + msg);
    }

    protected void log(String line) {
        log.add(line);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The texts of the notifications of one kind: tip, success, error, confirm. */
    private List<String> getNotifications(String kind) {
        List<String> list = new ArrayList<>();
        for (String[] n : notifications) {
            if (kind.equals(n[0])) {
                list.add(n[1]);
            }
        }
        return list;
    }

    public List<String> getTips() {
        return getNotifications("tip");
    }

    public List<String> getErrors() {
        return getNotifications("error");
    }

    public List<String> getSuccesses() {
        return getNotifications("success");
    }

    public List<String> getLog() {
        return log;
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<FormView> getChildren() {
        return children;
    }

    public FormView getCard(String formId) {
        for (FormView c : cards) {
            if (c.getFormShowParameter().getFormId().equals(formId)) {
                return c;
            }
        }
        return null;
    }

    /** The visibility set for a control, null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** The enablement set for a control, null when never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Client calls: {key, method, args}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    public List<String> getConfirmMessages() {
        List<String> list = new ArrayList<>();
        for (Confirm c : confirms) {
            list.add(c.message);
        }
        return list;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    // ---------------------------------------------------------------- printing

    /** What the view shows, as text. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(meta.getName()).append(" (").append(this instanceof IListView ? "list" : String.valueOf(param.getStatus())).append(", app ").append(param.getAppId()).append(")\n");
        describeData(sb);
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            if (c.getValue() instanceof Label) {
                sb.append("  label ").append(c.getKey()).append(": ").append(((Label) c.getValue()).getText()).append('\n');
            }
        }
        if (!visible.isEmpty()) {
            sb.append("  visible: ").append(visible).append('\n');
        }
        if (!enabled.isEmpty()) {
            sb.append("  enabled: ").append(enabled).append('\n');
        }
        if (!controlMetadata.isEmpty()) {
            sb.append("  control metadata: ").append(controlMetadata).append('\n');
        }
        for (String[] n : notifications) {
            sb.append("  ").append(n[0]).append(": ").append(n[1]).append('\n');
        }
        for (Object[] c : clientCalls) {
            sb.append("  client call: ").append(c[0]).append('.').append(c[1]).append(Arrays.deepToString((Object[]) c[2])).append('\n');
        }
        for (FormShowParameter p : shownForms) {
            sb.append("  shown form: ").append(p).append('\n');
        }
        if (returnData != null) {
            sb.append("  returned to parent: ").append(returnData).append('\n');
        }
        if (closed) {
            sb.append("  closed\n");
        }
        for (FormView card : cards) {
            sb.append(card.describe().replaceAll("(?m)^", "  "));
        }
        return sb.toString();
    }

    protected void describeData(StringBuilder sb) {
        DynamicObject d = model == null ? null : model.getDataEntity();
        if (d == null) {
            return;
        }
        for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && meta.getEntries().contains(e.getKey())) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                sb.append("  ").append(e.getKey()).append(": ").append(rows.size()).append(" rows\n");
                for (DynamicObject r : rows) {
                    sb.append("    ").append(row(r)).append('\n');
                }
            } else {
                sb.append("  ").append(e.getKey()).append(" = ").append(show(e.getValue())).append('\n');
            }
        }
    }

    public static String row(DynamicObject r) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            if (!e.getKey().startsWith("\0")) {
                sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(show(e.getValue()));
            }
        }
        return sb.toString();
    }

    /** A value as text: a reference by number (or name) and id, a multi-reference as its list, a decimal plain. */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object label = o.getValues().get("number") != null ? o.getValues().get("number") : o.getValues().get("name");
            return (label == null ? "" : label + " ") + "#" + o.getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                items.add(r.containsProperty("fbasedataid") ? show(r.get("fbasedataid")) : show(r));
            }
            return items.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        return String.valueOf(v);
    }

    /** An open confirm box: its message and the listener its answer goes to. */
    private static final class Confirm {
        final String message;
        final ConfirmCallBackListener listener;

        Confirm(String message, ConfirmCallBackListener listener) {
            this.message = message;
            this.listener = listener;
        }
    }
}
