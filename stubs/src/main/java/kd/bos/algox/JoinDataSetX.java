// Stand-in for the host platform's JoinDataSetX: leftJoin(...).on(...).select(left, right).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** The joined rows: the selected left fields, then the selected right fields (null on unmatched left rows). */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(left.session, left.table.join(right.table, leftJoin, on, leftFields, rightFields));
    }
}
