// Stand-in for the host platform's algox JobSession: reads inputs into DataSetX, and on commit fills its outputs.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.Table;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final String name;
    private final Map<String, Table> pending = new LinkedHashMap<>();
    private final Map<String, Table> committed = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, MemDataSet.tableOf(input.read()).copy());
    }

    void addOutput(DataSetOutput output, Table table) {
        pending.put(output.getId(), table);
    }

    /** Runs the job: every output given so far becomes readable. */
    public void commit(long timeout, TimeUnit unit) {
        committed.putAll(pending);
        pending.clear();
    }

    public DataSet readDataSet(String outputId) {
        Table t = committed.get(outputId);
        if (t == null) {
            throw new IllegalStateException("JobSession " + name + ": no committed output " + outputId
                    + (pending.containsKey(outputId) ? " (commit first)" : ""));
        }
        return new MemDataSet(t);
    }
}
