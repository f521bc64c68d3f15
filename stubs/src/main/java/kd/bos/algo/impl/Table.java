// Stand-in helper of the host's algo engine: the rows (Object[]) and RowMeta behind DataSet and DataSetX,
// with every operation done eagerly in memory; each returns a new Table.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class Table {
    public final RowMeta meta;
    public final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A RowMeta of the fields; two fields of the same name are an error. */
    public static RowMeta metaOf(List<Field> fields) {
        Set<String> seen = new HashSet<>();
        for (Field f : fields) {
            if (!seen.add(f.getName().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Duplicate field '" + f.getName() + "' in " + fields);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public Table copy() {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) out.add(r.clone());
        return new Table(meta, out);
    }

    public Table filter(String expr) {
        Expr e = Expr.parse(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (e.test(r)) out.add(r);
        }
        return new Table(meta, out);
    }

    public Table select(String... items) {
        List<Object[][]> pairs = new ArrayList<>(rows.size());
        for (Object[] r : rows) pairs.add(new Object[][]{r, null});
        return project(items(items, meta), Collections.emptyList(), pairs);
    }

    private static List<Expr.Item> items(String[] selects, RowMeta meta) {
        List<Expr.Item> items = new ArrayList<>();
        for (String s : selects) items.addAll(Expr.parseSelect(s, meta));
        return items;
    }

    /** One row per pair: the left items over the left row, then the right items over the right row (null when it is null). */
    private static Table project(List<Expr.Item> left, List<Expr.Item> right, List<Object[][]> pairs) {
        List<Field> fields = new ArrayList<>();
        for (Expr.Item e : left) fields.add(new Field(e.alias, e.expr.type));
        for (Expr.Item e : right) fields.add(new Field(e.alias, e.expr.type));
        RowMeta m = metaOf(fields);
        int nl = left.size();
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] p : pairs) {
            Object[] v = new Object[fields.size()];
            for (int i = 0; i < nl; i++) v[i] = left.get(i).expr.eval(p[0]);
            if (p[1] != null) {
                for (int i = 0; i < right.size(); i++) v[nl + i] = right.get(i).expr.eval(p[1]);
            }
            out.add(v);
        }
        return new Table(m, out);
    }

    public Table addField(String expr, String alias) {
        Expr e = Expr.parse(expr, meta);
        RowMeta m = metaPlus(new Field(alias, e.type));
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, r.length + 1);
            v[r.length] = e.eval(r);
            out.add(v);
        }
        return new Table(m, out);
    }

    /** Adds the fields, each row taking the given value (null when values is short). */
    public Table addFields(Field[] add, Object[] values) {
        RowMeta m = metaPlus(add);
        int n = meta.getFieldCount();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, n + add.length);
            for (int i = 0; i < add.length; i++) {
                v[n + i] = values != null && i < values.length ? add[i].getDataType().convert(values[i]) : null;
            }
            out.add(v);
        }
        return new Table(m, out);
    }

    /** This meta with the fields appended. */
    private RowMeta metaPlus(Field... add) {
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        fields.addAll(Arrays.asList(add));
        return metaOf(fields);
    }

    public Table addNullFields(String... names) {
        Field[] add = new Field[names.length];
        for (int i = 0; i < names.length; i++) add[i] = new Field(names[i], DataType.AnyType);
        return addFields(add, null);
    }

    /** Drops the named fields; names that are not there are ignored. */
    public Table removeFields(String... names) {
        Set<Integer> drop = new HashSet<>();
        for (String n : names) {
            int i = meta.getFieldIndex(n, false);
            if (i >= 0) drop.add(i);
        }
        List<Field> fields = new ArrayList<>();
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep.add(i);
                fields.add(meta.getField(i));
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[keep.size()];
            for (int i = 0; i < v.length; i++) v[i] = r[keep.get(i)];
            out.add(v);
        }
        return new Table(metaOf(fields), out);
    }

    private int[] indexes(String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) idx[i] = meta.getFieldIndex(names[i].trim());
        return idx;
    }

    private static List<Object> keyOf(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) k.add(Vals.key(r[i]));
        return k;
    }

    /** The rows of each distinct key (nulls form their own key), in order of first appearance. */
    public Map<List<Object>, List<Object[]>> groups(String[] keys) {
        int[] idx = indexes(keys);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) groups.computeIfAbsent(keyOf(r, idx), k -> new ArrayList<>()).add(r);
        return groups;
    }

    /** One row per distinct key: the key fields, then the sum of each sum field (null when all its values are null). */
    public Table group(String[] keys, List<String> sums) {
        int[] kidx = indexes(keys);
        int[] sidx = indexes(sums.toArray(new String[0]));
        List<Field> fields = new ArrayList<>();
        for (int i : kidx) fields.add(meta.getField(i));
        for (int i : sidx) {
            Field f = meta.getField(i);
            DataType t = f.getDataType();
            fields.add(new Field(f.getName(), t == DataType.LongType || t == DataType.IntegerType ? t : DataType.BigDecimalType));
        }
        RowMeta m = metaOf(fields);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups(keys).values()) {
            Object[] v = new Object[kidx.length + sidx.length];
            Object[] first = g.get(0);
            for (int i = 0; i < kidx.length; i++) v[i] = first[kidx[i]];
            for (int j = 0; j < sidx.length; j++) {
                BigDecimal sum = null;
                for (Object[] r : g) {
                    BigDecimal d = Vals.toBigDecimal(r[sidx[j]]);
                    if (d != null) sum = sum == null ? d : sum.add(d);
                }
                v[kidx.length + j] = m.getField(kidx.length + j).getDataType().convert(sum);
            }
            out.add(v);
        }
        return new Table(m, out);
    }

    /**
     * Inner or left join on equal keys (a null key matches nothing); the result holds the selected
     * left items, then the selected right items (null on unmatched left rows). Items are "field [as alias]".
     */
    public Table join(Table right, boolean leftJoin, List<String[]> on, String[] leftSel, String[] rightSel) {
        String[] lk = new String[on.size()];
        String[] rk = new String[on.size()];
        for (int i = 0; i < on.size(); i++) {
            lk[i] = on.get(i)[0];
            rk[i] = on.get(i)[1];
        }
        int[] lidx = indexes(lk);
        int[] ridx = right.indexes(rk);
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            List<Object> k = keyOf(r, ridx);
            if (!k.contains(null)) index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        if (leftSel == null) leftSel = meta.getFieldNames();
        if (rightSel == null) {
            List<String> rs = new ArrayList<>();
            for (String n : right.meta.getFieldNames()) {
                if (meta.getFieldIndex(n, false) < 0) rs.add(n);
            }
            rightSel = rs.toArray(new String[0]);
        }
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] l : rows) {
            List<Object> k = keyOf(l, lidx);
            List<Object[]> matches = k.contains(null) ? null : index.get(k);
            if (matches != null) {
                for (Object[] r : matches) pairs.add(new Object[][]{l, r});
            } else if (leftJoin) {
                pairs.add(new Object[][]{l, null});
            }
        }
        return project(items(leftSel, meta), items(rightSel, right.meta), pairs);
    }

    /**
     * Appends the rows of o. Fields line up by name; fields of o that this lacks are appended, and
     * missing values are null. When the two share no field name but have as many fields, they line up by position.
     */
    public Table union(Table o) {
        int n = meta.getFieldCount();
        int[] map = new int[o.meta.getFieldCount()];
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        boolean shared = false;
        for (int j = 0; j < map.length; j++) {
            if (meta.getFieldIndex(o.meta.getField(j).getName(), false) >= 0) shared = true;
        }
        boolean positional = !shared && map.length == n;
        for (int j = 0; j < map.length; j++) {
            Field of = o.meta.getField(j);
            int i = positional ? j : meta.getFieldIndex(of.getName(), false);
            if (i < 0) {
                i = fields.size();
                fields.add(of);
            } else if (fields.get(i).getDataType() == DataType.AnyType && of.getDataType() != DataType.AnyType) {
                fields.set(i, new Field(fields.get(i).getName(), of.getDataType()));
            }
            map[j] = i;
        }
        RowMeta m = metaOf(fields);
        List<Object[]> out = new ArrayList<>(rows.size() + o.rows.size());
        for (Object[] r : rows) out.add(r.length == fields.size() ? r : Arrays.copyOf(r, fields.size()));
        for (Object[] r : o.rows) {
            Object[] v = new Object[fields.size()];
            for (int j = 0; j < map.length; j++) {
                DataType t = m.getField(map[j]).getDataType();
                v[map[j]] = t == o.meta.getField(j).getDataType() ? r[j] : t.convert(r[j]);
            }
            out.add(v);
        }
        return new Table(m, out);
    }

    /** Stable sort by items "field [asc|desc]"; null sorts first ascending. */
    public Table orderBy(String[] specs) {
        Comparator<Object[]> cmp = null;
        for (String spec : specs) {
            String[] parts = spec.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> Vals.compare(a[i], b[i]);
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) Collections.sort(out, cmp);
        return new Table(meta, out);
    }

    public Table distinct() {
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(keyOf(r, all))) out.add(r);
        }
        return new Table(meta, out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rows) sb.append('\n').append(Arrays.toString(r));
        return sb.toString();
    }
}
