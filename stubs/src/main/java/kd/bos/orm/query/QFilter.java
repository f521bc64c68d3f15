// Stand-in for the host platform's QFilter: a condition on a property path, nested with and/or, evaluated on store rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String FALSE = "1=0";
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the expression "1=0" (matching nothing) and "1=1" (matching all) are read. */
    public static QFilter of(String expression, Object... params) {
        String e = expression.replace(" ", "");
        if (FALSE.equals(e) || "1=1".equals(e)) {
            return new QFilter(e, "expr", null);
        }
        // Any other expression throws here, and the params are never read, while the platform's
        // QFilter.of parses general condition text whose ? placeholders are filled from params.
        throw new UnsupportedOperationException("QFilter.of(" + expression + ")");
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path that the filter and its nests read. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        if (!"expr".equals(cp)) {
            paths.add(property);
        }
        for (Object[] n : nests) {
            paths.addAll(((QFilter) n[1]).getPaths());
        }
        return paths;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        Object v = value;
        if (v instanceof Object[]) {
            v = Arrays.asList((Object[]) v);
        }
        if (v instanceof Date) {
            o.put("date", ((Date) v).getTime());
        } else {
            o.put("v", v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            ns.add(new Object[]{n[0], ((QFilter) n[1]).toJson()});
        }
        o.put("n", ns);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.containsKey("date") ? new Date(o.getLongValue("date")) : o.get("v");
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        for (Object n : o.getJSONArray("n")) {
            JSONArray pair = (JSONArray) n;
            f.nests.add(new Object[]{pair.getString(0), fromJson(pair.getJSONObject(1))});
        }
        return f;
    }

    /** Evaluates the filter on a row, reading each path through the row's references. */
    public boolean test(DynamicObject row) {
        return test(row::get);
    }

    /** Evaluates the filter, reading each path through the resolver; and binds tighter than or. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        boolean orSoFar = false;
        for (Object[] n : nests) {
            if ("or".equals(n[0])) {
                orSoFar = orSoFar || result;
                result = ((QFilter) n[1]).test(resolver);
            } else {
                result = result && ((QFilter) n[1]).test(resolver);
            }
        }
        return orSoFar || result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if ("expr".equals(cp)) {
            return !FALSE.equals(property);
        }
        Object actual = plain(resolver.apply(property));
        if (cp.matches("[<>]=?") && (actual == null || plain(value) == null)) {
            return false; // as in SQL, an order comparison with an empty value is false
        }
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "is null":
                return isEmpty(actual);
            default:
                // Operators such as like or is not null, which the platform's QFilter accepts,
                // throw here instead of being evaluated.
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object v : values(value)) {
            if (same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return v == null ? new ArrayList<>() : Arrays.asList(v);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    /** An empty reference or text: null, 0, "" or " ". */
    private static boolean isEmpty(Object v) {
        return v == null || (v instanceof Number && ((Number) v).longValue() == 0 && !(v instanceof BigDecimal))
                || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static boolean same(Object actual, Object expected) {
        expected = plain(expected);
        if (actual == null || expected == null) {
            return isEmpty(actual) && isEmpty(expected)
                    || (actual == null && (expected instanceof Number && ((Number) expected).longValue() == 0
                    || " ".equals(expected)));
        }
        return compare(actual, expected) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.startsWith("is ") || "expr".equals(cp) ? "" : " " + value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
