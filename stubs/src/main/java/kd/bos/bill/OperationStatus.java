// Stand-in for the host platform's OperationStatus: a bill form opened new, for editing, or read-only.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
