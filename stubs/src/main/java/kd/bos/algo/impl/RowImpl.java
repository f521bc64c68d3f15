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

    public String getString(int index) {
        return Vals.toStr(get(index));
    }

    public String getString(String field) {
        return Vals.toStr(get(field));
    }

    public Long getLong(int index) {
        return Vals.toLong(get(index));
    }

    public Long getLong(String field) {
        return Vals.toLong(get(field));
    }

    public Integer getInteger(int index) {
        return Vals.toInteger(get(index));
    }

    public Integer getInteger(String field) {
        return Vals.toInteger(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Vals.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return Vals.toBigDecimal(get(field));
    }

    public Date getDate(int index) {
        return Vals.toDate(get(index));
    }

    public Date getDate(String field) {
        return Vals.toDate(get(field));
    }

    public Boolean getBoolean(int index) {
        return Vals.toBoolean(get(index));
    }

    public Boolean getBoolean(String field) {
        return Vals.toBoolean(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
