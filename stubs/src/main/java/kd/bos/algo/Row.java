// Stand-in for the host platform's algo Row: one row of a DataSet, read by field index or name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
