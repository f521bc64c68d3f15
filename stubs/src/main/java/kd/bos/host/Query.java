// Stand-in host: runs ORM queries (select list, filters, order by) on the in-memory store.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One selected column: its path, the key it takes in the result row, and whether it is summed. */
    public static final class Column {
        public final String path;
        public final String alias;
        public final boolean sum;

        Column(String path, String alias, boolean sum) {
            this.path = path;
            this.alias = alias;
            this.sum = sum;
        }
    }

    /** Parses `path`, `path alias`, `path as alias` and `sum(path) as alias`, separated by commas. */
    public static List<Column> columns(String select) {
        List<Column> cols = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            return cols;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            String expr = parts[0];
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : expr;
            boolean sum = expr.toLowerCase().startsWith("sum(");
            String path = sum ? expr.substring(4, expr.length() - 1).trim() : expr;
            cols.add(new Column(path, sum && alias.equals(expr) ? path : alias, sum));
        }
        return cols;
    }

    /** The matching rows as flat rows keyed by the select list; a path through an entry gives a row per entry row. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Column> cols = columns(select);
        List<String> selectPaths = new ArrayList<>();
        for (Column c : cols) {
            selectPaths.add(c.path);
        }
        List<String> orderPaths = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+");
                orderPaths.add(p[0]);
                desc.add(p.length > 1 && "desc".equalsIgnoreCase(p[1]));
            }
        }
        List<String> shapePaths = new ArrayList<>(selectPaths);
        shapePaths.addAll(orderPaths);
        List<Map<String, DynamicObject>> matched = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(Store.rows(entity))) {
            for (Map<String, DynamicObject> ctx : expand(row, shapePaths)) {
                if (matches(ctx, filters)) {
                    matched.add(ctx);
                }
            }
        }
        if (!orderPaths.isEmpty()) {
            matched.sort(new Comparator<Map<String, DynamicObject>>() {
                public int compare(Map<String, DynamicObject> a, Map<String, DynamicObject> b) {
                    for (int i = 0; i < orderPaths.size(); i++) {
                        int c = compareValues(plain(resolve(a, orderPaths.get(i))), plain(resolve(b, orderPaths.get(i))));
                        if (c != 0) {
                            return desc.get(i) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        boolean grouped = cols.stream().anyMatch(c -> c.sum);
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (Map<String, DynamicObject> ctx : matched) {
            DynamicObject out = new DynamicObject(result.getDynamicObjectType());
            List<Object> key = new ArrayList<>();
            for (Column c : cols) {
                Object v = plain(resolve(ctx, c.path));
                out.getValues().put(c.alias, v);
                if (!c.sum) {
                    key.add(v);
                }
            }
            if (grouped) {
                DynamicObject g = groups.get(key);
                if (g == null) {
                    groups.put(key, out);
                } else {
                    for (Column c : cols) {
                        if (c.sum) {
                            g.getValues().put(c.alias, g.getBigDecimal(c.alias).add(out.getBigDecimal(c.alias)));
                        }
                    }
                }
            } else {
                result.add(out);
            }
        }
        if (grouped && groups.isEmpty() && cols.stream().allMatch(c -> c.sum)) {
            // a total over no rows is one row of nulls, as in SQL
            DynamicObject empty = new DynamicObject(result.getDynamicObjectType());
            cols.forEach(c -> empty.getValues().put(c.alias, null));
            result.add(empty);
        }
        result.addAll(groups.values());
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** The rows (not flattened) that the filters select, each once. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(Store.rows(entity))) {
            if (matches(expand(row, new ArrayList<>()).get(0), filters)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first order-by item is used, so rows that tie on it keep their store order.
            // The platform passes the whole order-by to the database, where later items break
            // ties.
            String[] p = orderBy.split(",")[0].trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compareValues(plain(a.get(p[0])), plain(b.get(p[0])));
            rows.sort(p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c);
        }
        return rows;
    }

    /** True when some binding of the entries that the filters read satisfies every filter. */
    private static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters) {
            if (f != null) {
                paths.addAll(f.getPaths());
            }
        }
        for (Map<String, DynamicObject> c : expand(ctx, paths)) {
            boolean all = true;
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> resolve(c, p))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject row, List<String> paths) {
        Map<String, DynamicObject> ctx = new HashMap<>();
        ctx.put("", row);
        return expand(ctx, paths);
    }

    /** Binds each entry (or multi-reference) that a path passes through to each of its rows in turn. */
    private static List<Map<String, DynamicObject>> expand(Map<String, DynamicObject> start, List<String> paths) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(start);
        for (String path : paths) {
            String[] segs = path.split("\\.");
            String prefix = "";
            for (int i = 0; i < segs.length - 1; i++) {
                String next = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
                List<Map<String, DynamicObject>> out = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : ctxs) {
                    if (ctx.containsKey(next)) {
                        out.add(ctx);
                        continue;
                    }
                    Object v = value(ctx, prefix, segs[i]);
                    if (v instanceof DynamicObjectCollection) {
                        if (((DynamicObjectCollection) v).isEmpty()) {
                            Map<String, DynamicObject> c = new HashMap<>(ctx);
                            c.put(next, null);
                            out.add(c);
                        }
                        for (DynamicObject item : (DynamicObjectCollection) v) {
                            Map<String, DynamicObject> c = new HashMap<>(ctx);
                            c.put(next, item);
                            out.add(c);
                        }
                    } else {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(next, v instanceof DynamicObject ? (DynamicObject) v : null);
                        out.add(c);
                    }
                }
                ctxs = out;
                prefix = next;
            }
        }
        return ctxs;
    }

    private static Object value(Map<String, DynamicObject> ctx, String prefix, String seg) {
        DynamicObject holder = ctx.get(prefix);
        if (holder == null) {
            return null;
        }
        Object v = holder.getValues().get(seg);
        if (v == null && holder.getDataEntityType().getProperty(seg) instanceof kd.bos.entity.property.EntryProp) {
            return holder.getDynamicObjectCollection(seg);
        }
        return v;
    }

    /** Reads a path in a binding; a path whose entries are not bound reads their first row. */
    private static Object resolve(Map<String, DynamicObject> ctx, String path) {
        String[] segs = path.split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length - 1; i++) {
            String next = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            if (!ctx.containsKey(next)) {
                Object v = value(ctx, prefix, segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
                }
                ctx = new HashMap<>(ctx);
                ctx.put(next, v instanceof DynamicObject ? (DynamicObject) v : null);
            }
            prefix = next;
        }
        Object v = value(ctx, prefix, segs[segs.length - 1]);
        return v instanceof DynamicObjectCollection && ctx.get(prefix) != null ? null : v;
    }

    /** A reference becomes its id and a locale text its string, as query rows hold them. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

}
