// Stand-in for the host platform's TXHandle: a transaction on the store; a rollback restores what it held at the start.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
