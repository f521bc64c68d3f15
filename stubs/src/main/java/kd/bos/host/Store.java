// Stand-in host: the in-memory business data store (database and ORM), loaded from a JSON data file.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class Store {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    /** Empties the store, then loads the data file. */
    public static void load(String jsonFile) {
        clear();
        try {
            loadJson(new String(Files.readAllBytes(Paths.get(jsonFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + jsonFile, e);
        }
    }

    public static synchronized void clear() {
        TABLES.clear();
        RequestContext.get().setUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** Adds the rows of `{ "entity": [ row, ... ] }` to the store and resolves every reference. */
    public static synchronized void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            if ("_context".equals(entity)) {
                JSONObject c = data.getJSONObject(entity);
                RequestContext.get().setUserId(c.getLongValue("userId"));
                RequestContext.get().setOrgId(c.getLongValue("orgId"));
                continue;
            }
            for (Object row : data.getJSONArray(entity)) {
                put(entity, toRow(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
            }
        }
        for (List<DynamicObject> rows : new ArrayList<>(TABLES.values())) {
            for (DynamicObject row : rows) {
                resolve(row);
            }
        }
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        // the cost object F7 entity is a view on the cost object table
        entity = "cad_costobjectf7".equals(entity) ? "cad_costobject" : entity;
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        for (DynamicObject row : TABLES.getOrDefault(entity, new ArrayList<>())) {
            if (sameId(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    public static synchronized List<String> tableNames() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Inserts the row, or replaces the stored row with the same id; a row without id gets a fresh one. */
    public static synchronized void put(String entity, DynamicObject row) {
        assignIds(row);
        List<DynamicObject> rows = rows(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (sameId(rows.get(i).getPkValue(), row.getPkValue())) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }

    public static synchronized void remove(String entity, Object id) {
        rows(entity).removeIf(r -> sameId(r.getPkValue(), id));
    }

    /** Ids compare as numbers, or as texts where one is not a number (an entity object's id is its entity name). */
    public static boolean sameId(Object a, Object b) {
        String x = String.valueOf(a).trim();
        String y = String.valueOf(b).trim();
        if (x.matches("-?\\d+") && y.matches("-?\\d+")) {
            return Long.parseLong(x) == Long.parseLong(y);
        }
        return x.equals(y);
    }

    /** A copy of every table, for a transaction to restore. */
    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : TABLES.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : e.getValue()) {
                DynamicObject saved = row.copy();
                saved.getValues().put("\0row", row);
                rows.add(saved);
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    /** Puts the tables back as the snapshot held them, keeping the identity of the rows. */
    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        for (Map.Entry<String, List<DynamicObject>> e : snapshot.entrySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject saved : e.getValue()) {
                DynamicObject row = (DynamicObject) saved.getValues().remove("\0row");
                row.getValues().clear();
                row.getValues().putAll(saved.getValues());
                rows.add(row);
            }
            TABLES.put(e.getKey(), rows);
        }
    }

    /** Gives the row and its entry rows fresh ids where they have none. */
    public static void assignIds(DynamicObject row) {
        if ("0".equals(String.valueOf(row.getPkValue()).trim()) || "".equals(String.valueOf(row.getPkValue()).trim())) {
            row.set("id", newId());
        }
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    assignIds(entryRow);
                }
            }
        }
    }

    private static DynamicObject toRow(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (String key : json.keySet()) {
            Object v = json.get(key);
            DynamicProperty p = type.getProperty(key);
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection entry = row.getDynamicObjectCollection(key);
                for (Object item : (JSONArray) v) {
                    DynamicObject entryRow = toRow(entry.getDynamicObjectType(), (JSONObject) item);
                    if (!entryRow.getValues().containsKey("seq")) {
                        entryRow.set("seq", entry.size() + 1);
                    }
                    entry.add(entryRow);
                }
            } else {
                row.set(key, value(v, p == null ? null : p.getKind()));
            }
        }
        if (json.get("id") instanceof Number) {
            long id = json.getLongValue("id");
            IDS.updateAndGet(x -> Math.max(x, id));
        }
        return row;
    }

    private static Object value(Object v, String kind) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("ref")) {
            return new Ref(((JSONObject) v).getString("ref"), ((JSONObject) v).get("id"));
        }
        if (v instanceof JSONArray) {
            return new ArrayList<>((JSONArray) v);
        }
        if (v instanceof Number && "decimal".equals(kind)) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Number && !"text".equals(kind)) {
            return v instanceof BigDecimal ? v : (Object) ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") && !"text".equals(kind)) {
            return parseDate((String) v);
        }
        return v;
    }

    public static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    private static void resolve(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Ref) {
                Ref ref = (Ref) v;
                DynamicObject target = find(ref.entity, ref.id);
                if (target == null) {
                    target = new DynamicObject(ref.entity);
                    target.set("id", ref.id instanceof Number ? (Object) ((Number) ref.id).longValue() : ref.id);
                }
                e.setValue(target);
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    resolve(entryRow);
                }
            }
        }
    }

    private static final class Ref {
        private final String entity;
        private final Object id;

        private Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }
}
