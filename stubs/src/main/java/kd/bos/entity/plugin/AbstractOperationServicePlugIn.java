// Stand-in for the host platform's AbstractOperationServicePlugIn: the events an operation fires to its plug-ins.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private String entityKey;
    private String operationKey;

    /** Host: the entity and operation this plug-in instance serves. */
    public void setContext(String entityKey, String operationKey) {
        this.entityKey = entityKey;
        this.operationKey = operationKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
