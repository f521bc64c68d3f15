// Stand-in for the host platform's algo DataType: the type of a DataSet field, with value conversion.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.impl.Vals;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    /** Type of a field whose values are unknown (e.g. a null field). */
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Host helper: the type of a value (null gives AnyType). */
    public static DataType of(Object v) {
        if (v instanceof Long) return LongType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Number) return BigDecimalType;
        if (v instanceof String) return StringType;
        if (v instanceof Date) return DateType;
        if (v instanceof Boolean) return BooleanType;
        return AnyType;
    }

    /** Host helper: the value converted to this type when it can be, else the value itself. */
    public Object convert(Object v) {
        if (v == null || this == AnyType) return v;
        try {
            if (this == LongType) return Vals.toLong(v);
            if (this == IntegerType) return Vals.toInteger(v);
            if (this == BigDecimalType) return Vals.toBigDecimal(v);
            if (this == StringType) return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            if (this == BooleanType) return Vals.toBoolean(v);
            if (this == DateType) return Vals.toDate(v);
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    @Override
    public String toString() {
        return name + "Type";
    }
}
