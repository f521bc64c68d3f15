// Stand-in for the host platform's AbstractDapWriteBackImpl: writes voucher results back onto the source bills.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public abstract class AbstractDapWriteBackImpl {
    protected abstract DBRoute getDBRoute();

    protected abstract Object getVchEnableStatus();

    protected abstract Object getVchDisableStatus();

    protected abstract String getVchStatusField();

    /** Bill id to message for the bills whose voucher may not take the operation; null or empty when all may. */
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        return null;
    }

    /** Default: sets the voucher status field (when there is one) to the enable or, on delete, the disable status. */
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        String field = getVchStatusField();
        if (field == null || billToVch.isEmpty()) {
            return;
        }
        Object status = VoucherOperation.Delete.equals(operation) ? getVchDisableStatus() : getVchEnableStatus();
        List<Object[]> params = new ArrayList<>();
        for (Long billId : billToVch.keySet()) {
            params.add(new Object[]{status, billId});
        }
        String table = EntityMetadataCache.getDataEntityType(billEntityNumber).getAlias();
        DB.executeBatch(getDBRoute(), "update " + table + " set f" + field + " = ? where fid = ?", params);
    }
}
