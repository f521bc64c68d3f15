// Stand-in for the host platform's DynamicObject: a row of an entity holding its properties by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** A name held directly wins; otherwise a dotted path navigates references and gives null through an empty link. */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (type.getProperty(path) instanceof kd.bos.entity.property.EntryProp) {
                return getDynamicObjectCollection(path);
            }
            // property names match regardless of case
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(path)) {
                    return e.getValue();
                }
            }
            return null;
        }
        Object head = values.get(path.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(path.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null && name.indexOf('.') < 0) {
            DynamicObjectCollection c = new DynamicObjectCollection(EntityMetadataCache.getEntryType(type, name), this);
            values.put(name, c);
            return c;
        }
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : (DynamicObjectCollection) get(name);
    }

    /** A deep copy of the row and its entries; references to other rows stay shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    DynamicObject rc = row.copy();
                    dst.add(rc);
                }
                v = dst;
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v) || " ".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public String toString() {
        return type.getName() + "#" + values.get("id");
    }
}
