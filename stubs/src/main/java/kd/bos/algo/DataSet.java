// Stand-in for the host platform's algo DataSet: rows in memory with a RowMeta; each operation returns a new DataSet and uses this one up (copy() leaves it usable).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** Keeps the rows for which the expression is true. */
    DataSet filter(String expr);

    /** Each item is "expr [as alias]"; an item may hold several, separated by commas. */
    DataSet select(String... items);

    DataSet addField(String expr, String alias);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    /** Appends the rows of the others, their fields lined up by name (missing ones null). */
    DataSet union(DataSet... others);

    /** Each item is "field [asc|desc]". */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet copy();

    /** A fresh iterator over all rows; hasNext()/next() walk the DataSet's own cursor. */
    @Override
    Iterator<Row> iterator();

    /** Releases the rows; the DataSet cannot be read after it. */
    @Override
    void close();
}
