// Stand-in host: what the app's metadata says about a form or entity (type, plugins, fields, entries, controls, cards, defaults).
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class FormMeta {
    private final String name;
    private final JSONObject json;

    private FormMeta(String name) {
        this.name = name;
        this.json = Metadata.get(name);
    }

    public static FormMeta of(String name) {
        return new FormMeta(name);
    }

    public String getName() {
        return name;
    }

    public JSONObject getJson() {
        return json;
    }

    /** bill, form, report, entity (null without metadata). */
    public String getType() {
        return json == null ? null : json.getString("type");
    }

    public String getApp() {
        return json == null || json.getString("app") == null ? "eca" : json.getString("app");
    }

    public String getParent() {
        return json == null ? null : json.getString("parent");
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    public List<String> getListPlugins() {
        return strings("listPlugins");
    }

    public boolean hasOperation(String key) {
        JSONObject ops = json == null ? null : json.getJSONObject("operations");
        return ops != null && ops.containsKey(key);
    }

    /** Controls named by the metadata: key → type (null when only the key is listed). */
    public Map<String, String> getControls() {
        Map<String, String> map = new LinkedHashMap<>();
        Object c = json == null ? null : json.get("controls");
        if (c instanceof JSONArray) {
            for (Object k : (JSONArray) c) {
                map.put(String.valueOf(k), null);
            }
        } else if (c instanceof JSONObject) {
            for (String k : ((JSONObject) c).keySet()) {
                map.put(k, ((JSONObject) c).getString(k));
            }
        }
        return map;
    }

    /** The card forms shown on this form: "cards" in its metadata. */
    public List<String> getCards() {
        return strings("cards");
    }

    /** Default values given under "defaults" ({field: value}), header and entry fields alike. */
    public Object getDefault(String field) {
        JSONObject d = json == null ? null : json.getJSONObject("defaults");
        return d == null ? null : d.get(field);
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(name);
    }

    /** The entries (not multi-reference fields) of the entity. */
    public List<String> getEntries() {
        List<String> list = new ArrayList<>();
        for (DynamicProperty p : getEntityType().getProperties().values()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                list.add(p.getName());
            }
        }
        return list;
    }

    /** The entry a field belongs to, null for a header field or an unknown one. */
    public String entryOf(String key) {
        if (find(getEntityType(), key) != null) {
            return null;
        }
        for (String e : getEntries()) {
            if (find(itemType(e), key) != null) {
                return e;
            }
        }
        return null;
    }

    /** The property of a header or entry field (key matched ignoring case), or null. */
    public DynamicProperty field(String key) {
        String entry = entryOf(key);
        return find(entry == null ? getEntityType() : itemType(entry), key);
    }

    /** The row type of one of the entries. */
    private DynamicObjectType itemType(String entry) {
        return ((EntryProp) getEntityType().getProperty(entry)).getItemType();
    }

    private static DynamicProperty find(DynamicObjectType type, String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (DynamicProperty q : type.getProperties().values()) {
            if (q.getName().equalsIgnoreCase(key)) {
                return q;
            }
        }
        return null;
    }

    private List<String> strings(String key) {
        List<String> list = new ArrayList<>();
        JSONArray a = json == null ? null : json.getJSONArray(key);
        if (a != null) {
            for (Object o : a) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }
}
