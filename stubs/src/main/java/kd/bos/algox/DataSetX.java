// Stand-in for the host platform's DataSetX: the rows of a job in memory; each operation returns a new DataSetX.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Table;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    final JobSession session;
    final Table table;

    DataSetX(JobSession session, Table table) {
        this.session = session;
        this.table = table;
    }

    public RowMeta getRowMeta() {
        return table.meta;
    }

    public DataSetX filter(String expr) {
        return new DataSetX(session, table.filter(expr));
    }

    /** Adds the fields; every row takes the given values. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        return new DataSetX(session, table.addFields(fields, values));
    }

    public DataSetX removeFields(String... fields) {
        return new DataSetX(session, table.removeFields(fields));
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(session, table, fields, new ArrayList<>());
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, true);
    }

    /** Appends the rows of the others, their fields lined up by name (missing ones null). */
    public DataSetX union(DataSetX... others) {
        Table t = table;
        for (DataSetX o : others) t = t.union(o.table);
        return new DataSetX(session, t);
    }

    /** Each row, copied, goes through the function; a null result drops the row. */
    public DataSetX map(MapFunction fn) {
        fn.sourceRowMeta = table.meta;
        RowMeta rm = fn.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(table.rows.size());
        for (Object[] r : table.rows) {
            RowX x = fn.map(new RowX(r.clone()));
            if (x != null) out.add(sized(x.values, rm));
        }
        return new DataSetX(session, new Table(rm, out));
    }

    public void output(DataSetOutput output) {
        session.addOutput(output, table);
    }

    static Object[] sized(Object[] v, RowMeta meta) {
        return v.length == meta.getFieldCount() ? v : Arrays.copyOf(v, meta.getFieldCount());
    }

    @Override
    public String toString() {
        return table.toString();
    }
}
