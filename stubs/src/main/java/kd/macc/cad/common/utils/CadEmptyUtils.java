// Stand-in for the cost accounting module's CadEmptyUtils: one emptiness test for every kind of value.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class CadEmptyUtils {
    /** null, blank text, empty collection/map/array and numeric zero are empty. */
    public static boolean isEmpty(Object v) {
        if (v == null) return true;
        if (v instanceof CharSequence) return v.toString().trim().isEmpty();
        if (v instanceof Collection) return ((Collection<?>) v).isEmpty();
        if (v instanceof Map) return ((Map<?, ?>) v).isEmpty();
        if (v instanceof Object[]) return ((Object[]) v).length == 0;
        if (v instanceof BigDecimal) return ((BigDecimal) v).signum() == 0;
        if (v instanceof Number) return ((Number) v).doubleValue() == 0d;
        return false;
    }
}
