// Stand-in for the cost accounting module's DateUtils: month bounds, default effect/expiry dates, formatting.
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /** First day of this month, 00:00:00.000. */
    public static Date getThisMonthFirstDay() {
        Calendar c = today();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** Last day of this month, 23:59:59.999 (inclusive upper bound). */
    public static Date getThisMonthEndDay() {
        Calendar c = today();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** Today at 00:00:00. */
    public static Date getDefaultEffectDate() {
        return today().getTime();
    }

    /** The agreed "never expires" date, 2999-12-31 00:00:00. */
    public static Date getDeFaultExpDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
