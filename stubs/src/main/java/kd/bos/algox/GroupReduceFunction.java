// Stand-in for the host platform's algox GroupReduceFunction: reduces the rows of each group (sourceRowMeta set by the engine).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
