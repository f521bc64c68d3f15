// Stand-in for the host platform's DataSet implementation: a Table in memory plus a read cursor.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {
    private final Table table;
    private int cursor;
    private boolean used;
    private boolean reading;

    public MemDataSet(Table table) {
        this.table = table;
    }

    /** Host helper: the rows and meta behind a DataSet (every DataSet here is a MemDataSet). */
    public static Table tableOf(DataSet ds) {
        return ((MemDataSet) ds).table;
    }

    public RowMeta getRowMeta() {
        return table.meta;
    }

    public DataSet filter(String expr) {
        return new MemDataSet(use().filter(expr));
    }

    public DataSet select(String... items) {
        return new MemDataSet(use().select(items));
    }

    public DataSet addField(String expr, String alias) {
        return new MemDataSet(use().addField(expr, alias));
    }

    public DataSet addNullField(String... fields) {
        return new MemDataSet(use().addNullFields(fields));
    }

    public DataSet removeFields(String... fields) {
        return new MemDataSet(use().removeFields(fields));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new Groupby(use(), fields, new ArrayList<>());
    }

    public JoinDataSet join(DataSet right) {
        return new Join(use(), ((MemDataSet) right).use(), false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new Join(use(), ((MemDataSet) right).use(), true);
    }

    public DataSet union(DataSet... others) {
        Table t = use();
        for (DataSet o : others) t = t.union(((MemDataSet) o).use());
        return new MemDataSet(t);
    }

    public DataSet orderBy(String[] fields) {
        return new MemDataSet(use().orderBy(fields));
    }

    public DataSet distinct() {
        return new MemDataSet(use().distinct());
    }

    public DataSet copy() {
        return new MemDataSet(table.copy());
    }

    public Iterator<Row> iterator() {
        Iterator<Object[]> it = use().rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                return new RowImpl(table.meta, it.next());
            }
        };
    }

    public boolean hasNext() {
        if (!reading) {
            use();
            reading = true;
        }
        return cursor < table.rows.size();
    }

    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        return new RowImpl(table.meta, table.rows.get(cursor++));
    }

    public void close() {
        used = true;
    }

    /** A DataSet is read once: a second operation or read on it fails, as it does in the host. */
    private Table use() {
        if (used) throw new IllegalStateException("DataSet has already been used");
        used = true;
        return table;
    }

    @Override
    public String toString() {
        return table.toString();
    }

    private static final class Groupby implements GroupbyDataSet {
        private final Table table;
        private final String[] keys;
        private final List<String> sums;

        Groupby(Table table, String[] keys, List<String> sums) {
            this.table = table;
            this.keys = keys;
            this.sums = sums;
        }

        public GroupbyDataSet sum(String field) {
            List<String> s = new ArrayList<>(sums);
            s.add(field);
            return new Groupby(table, keys, s);
        }

        public DataSet finish() {
            return new MemDataSet(table.group(keys, sums));
        }
    }

    private static final class Join implements JoinDataSet {
        private final Table left;
        private final Table right;
        private final boolean leftJoin;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftSel;
        private String[] rightSel;

        Join(Table left, Table right, boolean leftJoin) {
            this.left = left;
            this.right = right;
            this.leftJoin = leftJoin;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftSel = leftFields;
            rightSel = rightFields;
            return this;
        }

        public DataSet finish() {
            return new MemDataSet(left.join(right, leftJoin, on, leftSel, rightSel));
        }
    }
}
