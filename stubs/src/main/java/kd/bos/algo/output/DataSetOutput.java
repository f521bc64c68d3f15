// Stand-in for the host platform's DataSetOutput: a named target that a JobSession fills on commit.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private static final AtomicLong SEQ = new AtomicLong();
    private final String id = "DataSetOutput-" + SEQ.incrementAndGet();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
