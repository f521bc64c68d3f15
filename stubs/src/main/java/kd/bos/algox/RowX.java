// Stand-in for the host platform's RowX: a mutable row handed to MapFunction and GroupReduceFunction.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.Vals;

public class RowX {
    Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        if (index >= values.length) values = Arrays.copyOf(values, index + 1);
        values[index] = value;
    }

    public String getString(int index) {
        return Vals.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Vals.toLong(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Vals.toBigDecimal(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
