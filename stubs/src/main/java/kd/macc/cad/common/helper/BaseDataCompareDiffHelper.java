// Stand-in for the cost accounting module's BaseDataCompareDiffHelper: finds the history copy that the latest unaudit made of a bill
// (same entity, sourceid = the bill's id; the latest expdate, then the highest id) and compares it with the bill.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataCompareDiffHelper {

    /** Bill id to its most recent history copy, loaded with the fields asked for (plus id, sourceid, expdate). */
    public static Map<Long, DynamicObject> getRecentDataByUnAudit(Set<Long> sourceIds, String entity, String selectFields) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (sourceIds == null || sourceIds.isEmpty()) return result;
        DynamicObject[] copies = BusinessDataServiceHelper.load(entity, "id,sourceid,expdate," + selectFields,
                new QFilter[]{new QFilter("sourceid", "in", new ArrayList<>(sourceIds))});
        for (DynamicObject c : copies) {
            long src = c.getLong("sourceid");
            if (src == 0L || !sourceIds.contains(src)) continue;
            DynamicObject best = result.get(src);
            if (best == null || later(c, best)) result.put(src, c);
        }
        return result;
    }

    /**
     * null when a header field differs (the copy is another record); an empty set when the entries are the same too (the copy adds nothing);
     * otherwise the entry keys the copy still has to keep: its entries missing from the bill, or all its entries when it only lacks some of the bill's.
     * An entry key is its entry field values joined with "@" (a reference by its id, empty values as "").
     */
    public static Set<String> recentDataDiffResult(DynamicObject recent, DynamicObject current, String[] billFields, String[] entryFields) {
        for (String f : billFields) {
            if (!Objects.equals(norm(recent.get(f)), norm(current.get(f)))) return null;
        }
        Set<String> recentKeys = entryKeys(recent, entryFields), currentKeys = entryKeys(current, entryFields);
        if (recentKeys.equals(currentKeys)) return new LinkedHashSet<>();
        Set<String> diff = new LinkedHashSet<>(recentKeys);
        diff.removeAll(currentKeys);
        return diff.isEmpty() ? recentKeys : diff;
    }

    /** The id in a key part: a positive number, else null. */
    public static Object getDynamicObjectIdValue(String part) {
        if (part == null || !part.trim().matches("\\d+")) return null;
        long id = Long.parseLong(part.trim());
        return id == 0L ? null : id;
    }

    private static boolean later(DynamicObject a, DynamicObject b) {
        Date da = a.getDate("expdate"), db = b.getDate("expdate");
        if (da != null && db != null && da.compareTo(db) != 0) return da.after(db);
        if (da == null ^ db == null) return da != null;
        return a.getLong("id") > b.getLong("id");
    }

    private static Set<String> entryKeys(DynamicObject bill, String[] entryFields) {
        Set<String> keys = new LinkedHashSet<>();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        if (rows == null) return keys;
        for (DynamicObject row : rows) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < entryFields.length; i++) sb.append(i == 0 ? "" : "@").append(norm(row.get(entryFields[i])));
            keys.add(sb.toString());
        }
        return keys;
    }

    private static String norm(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        if (v == null) return "";
        if (v instanceof BigDecimal) return ((BigDecimal) v).signum() == 0 ? "" : ((BigDecimal) v).stripTrailingZeros().toPlainString();
        if (v instanceof Number) return ((Number) v).doubleValue() == 0d ? "" : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        if (v instanceof Date) return String.valueOf(((Date) v).getTime());
        return v.toString().trim();
    }
}
