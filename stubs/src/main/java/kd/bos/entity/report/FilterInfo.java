// Stand-in for the host platform's report filter info: the filter panel's values by field name.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Object getValue(String key) { return values.get(key); }
    public DynamicObject getDynamicObject(String key) { return (DynamicObject) values.get(key); }
    public String getString(String key) { Object v = values.get(key); return v == null ? null : v.toString(); }
    /** Host helper: sets a filter value. */
    public void put(String key, Object value) { values.put(key, value); }

    @Override
    public String toString() { return values.toString(); }
}
