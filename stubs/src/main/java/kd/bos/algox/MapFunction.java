// Stand-in for the host platform's algox MapFunction: maps each row of a DataSetX (sourceRowMeta set by the engine).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;
    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
