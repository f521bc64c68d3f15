// Stand-in for the host platform's form data model: holds the form's data entity, turns ids given for reference fields into stored rows and fires propertyChanged.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;

/**
 * Data lives in memory: load takes the bill from the host Store rather than the platform's
 * database, and typed values come from the field kinds converted below.
 */
public class FormDataModel implements IDataModel {
    private final FormView view;
    private final FormMeta meta;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(FormView view, FormMeta meta) {
        this.view = view;
        this.meta = meta;
    }

    public void createNewData() {
        data = new DynamicObject(meta.getEntityType());
        applyDefaults(data, meta.getEntityType());
        for (String e : meta.getEntries()) {
            data.getDynamicObjectCollection(e);
        }
        currentRows.clear();
    }

    /** Host helper: loads a working copy of the stored bill; false when the store has no such bill. */
    public boolean load(Object pkId) {
        DynamicObject row = Store.find(meta.getName(), pkId);
        if (row == null) {
            return false;
        }
        setDataEntity(row.copy());
        return true;
    }

    /** Host helper: replaces the data entity (no events). */
    public void setDataEntity(DynamicObject entity) {
        this.data = entity;
        currentRows.clear();
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return meta.getEntityType();
    }

    public Object getValue(String key) {
        String entry = meta.entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = meta.entryOf(key);
        DynamicProperty p = meta.field(key);
        if (entry == null) {
            return read(data, p == null ? key : p.getName(), p);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row < 0 || row >= rows.size() ? null : read(rows.get(row), p.getName(), p);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        String entry = meta.entryOf(key);
        DynamicProperty p = meta.field(key);
        String name = p == null ? key : p.getName();
        DynamicObject target = data;
        int index = 0;
        if (entry != null) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
            if (index < 0 || index >= rows.size()) {
                return;
            }
            target = rows.get(index);
        }
        Object old = read(target, name, p);
        Object now = convert(p, value, target);
        if (same(old, now)) {
            return;
        }
        target.set(name, now);
        if (initDepth == 0) {
            DynamicProperty prop = p == null ? new DynamicProperty(name, "text") : p;
            view.firePropertyChanged(new PropertyChangedArgs(this, prop, new ChangeData[]{new ChangeData(index, target, old, now)}));
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return data.getDynamicObjectCollection(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        DynamicObject row = rows.addNew();
        applyDefaults(row, rows.getDynamicObjectType());
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        return index;
    }

    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer i = currentRows.get(entryKey);
        return i == null ? 0 : i;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    private static Object read(DynamicObject row, String name, DynamicProperty p) {
        if (p instanceof MulBasedataProp) {
            return row.getDynamicObjectCollection(name);
        }
        return row.get(name);
    }

    private void applyDefaults(DynamicObject row, DynamicObjectType type) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof EntryProp || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            Object def = meta.getDefault(p.getName());
            if (def != null || !(p instanceof BasedataProp)) {
                row.set(p.getName(), convert(p, def, row));
            }
        }
    }

    /** The stored form of a value for the field: a row for a reference, rows with fbasedataid for a multi-reference. */
    private static Object convert(DynamicProperty p, Object v, DynamicObject owner) {
        if (p instanceof MulBasedataProp) {
            MulBasedataProp mp = (MulBasedataProp) p;
            DynamicObjectCollection c = new DynamicObjectCollection(mp.getItemType(), owner);
            for (Object item : items(v)) {
                Object ref = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        && ((DynamicObject) item).get("fbasedataid") != null ? ((DynamicObject) item).get("fbasedataid") : item;
                DynamicObject target = toRef(mp.getBaseEntityId(), ref);
                if (target != null) {
                    DynamicObject r = new DynamicObject(mp.getItemType());
                    r.set("fbasedataid", target);
                    r.set("fbasedataid_id", target.getPkValue());
                    c.add(r);
                }
            }
            return c;
        }
        if (p instanceof BasedataProp) {
            return toRef(((BasedataProp) p).getBaseEntityId(), v);
        }
        String kind = p == null ? "" : p.getKind();
        switch (kind) {
            case "decimal":
                return blank(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "integer":
                if (blank(v)) {
                    return 0;
                }
                long n = longOf(v);
                return n == (int) n ? (Object) (int) n : (Object) n;
            case "long":
                return blank(v) ? 0L : longOf(v);
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            case "date":
                return toDate(v);
            case "text":
            case "combo":
                return v == null ? "" : v.toString();
            default:
                return v;
        }
    }

    private static boolean blank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static long longOf(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    private static List<Object> items(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v instanceof String && ((String) v).contains(",")) {
            return new ArrayList<Object>(Arrays.asList(((String) v).split(",")));
        }
        return new ArrayList<>(Arrays.asList(v));
    }

    /** A stored row of the entity for an id (number or text) or the row itself; null for an empty or unknown id. */
    private static DynamicObject toRef(String entity, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String id = v.toString().trim();
        return id.isEmpty() || "0".equals(id) ? null : Store.find(entity, id);
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return ids(a).equals(ids(b));
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a;
            DynamicObject y = (DynamicObject) b;
            return x == y || Store.sameId(x.getPkValue(), y.getPkValue())
                    && x.getDataEntityType().getName().equals(y.getDataEntityType().getName());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static List<Long> ids(Object c) {
        List<Long> ids = new ArrayList<>();
        if (c instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) c) {
                ids.add(DynamicObject.toLong(r.get("fbasedataid")));
            }
        }
        return ids;
    }
}
