/*
 * Returns a null BigDecimal as zero and any other value unchanged.
 */
package kd.macc.eca.common.util;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * 空值按0处理
     */
    public static BigDecimal getOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
