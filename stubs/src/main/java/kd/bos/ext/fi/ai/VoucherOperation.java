// Stand-in for the host platform's VoucherOperation: what happened to the vouchers being written back.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create, Submit, Delete, AdjustBillno
}
