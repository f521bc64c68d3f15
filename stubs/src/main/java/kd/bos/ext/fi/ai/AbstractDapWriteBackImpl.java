// Stand-in for the host platform's AbstractDapWriteBackImpl: writes voucher results back onto the source bills.
package kd.bos.ext.fi.ai;

import java.util.Map;

import kd.bos.db.DBRoute;

public abstract class AbstractDapWriteBackImpl {
    protected abstract DBRoute getDBRoute();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();

    protected abstract String getVchStatusField();

    /** Bill id to message for the bills whose voucher may not take the operation; null or empty when all may. */
    public abstract Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);

    public abstract void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch);
}
