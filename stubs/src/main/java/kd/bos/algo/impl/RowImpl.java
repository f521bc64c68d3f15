// Stand-in helper of the host's algo engine: a Row over an Object[] and its RowMeta.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowImpl implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return Vals.toStr(get(field));
    }

    public Long getLong(String field) {
        return Vals.toLong(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Vals.toBigDecimal(get(field));
    }

    public Date getDate(String field) {
        return Vals.toDate(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
