// Stand-in for the host platform's GroupbyDataSetX: the grouped rows (keys, then sums) so far, plus reduceGroup.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Table;

public class GroupbyDataSetX extends DataSetX {
    private final Table source;
    private final String[] keys;
    private final List<String> sums;

    GroupbyDataSetX(JobSession session, Table source, String[] keys, List<String> sums) {
        super(session, source.group(keys, sums));
        this.source = source;
        this.keys = keys;
        this.sums = sums;
    }

    public GroupbyDataSetX sum(String field) {
        List<String> s = new ArrayList<>(sums);
        s.add(field);
        return new GroupbyDataSetX(session, source, keys, s);
    }

    /** Calls the function once per group with copies of its rows; the collected rows form the result. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        fn.sourceRowMeta = source.meta;
        RowMeta rm = fn.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : source.groups(keys).values()) {
            List<RowX> rows = new ArrayList<>(g.size());
            for (Object[] r : g) rows.add(new RowX(r.clone()));
            fn.reduce(rows, row -> out.add(sized(row.values, rm)));
        }
        return new DataSetX(session, new Table(rm, out));
    }
}
