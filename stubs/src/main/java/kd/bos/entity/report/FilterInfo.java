// Stand-in for the host platform's report filter info: the filter panel's values by field name.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object getValue(String key) { return values.get(key); }
    public DynamicObject getDynamicObject(String key) { return (DynamicObject) values.get(key); }
    public DynamicObjectCollection getDynamicObjectCollection(String key) { return (DynamicObjectCollection) values.get(key); }
    public String getString(String key) { Object v = values.get(key); return v == null ? null : v.toString(); }
    public boolean getBoolean(String key) { Object v = values.get(key); return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString()); }
    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }
    /** Host helper: sets a filter value. */
    public void put(String key, Object value) { values.put(key, value); }
    /** Host helper: all filter values. */
    public Map<String, Object> getValues() { return values; }

    @Override
    public String toString() { return values.toString(); }
}
