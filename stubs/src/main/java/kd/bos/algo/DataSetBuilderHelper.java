// Stand-in host helper: builds an in-memory DataSet from plain rows (used by the query service and the report engine).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.Table;

public final class DataSetBuilderHelper {
    private DataSetBuilderHelper() {
    }

    /** Each field's type is that of its first non-null value (AnyType when all are null). */
    public static DataSet fromRows(String[] fieldNames, List<Object[]> rows) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (i < r.length && r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            fields[i] = new Field(fieldNames[i], t);
        }
        return fromRows(new RowMeta(fields), rows);
    }

    /** The rows are copied, sized to the meta and converted to its field types. */
    public static DataSet fromRows(RowMeta meta, List<Object[]> rows) {
        int n = meta.getFieldCount();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[n];
            for (int i = 0; i < n && i < r.length; i++) v[i] = meta.getField(i).getDataType().convert(r[i]);
            out.add(v);
        }
        return new MemDataSet(new Table(meta, out));
    }
}
