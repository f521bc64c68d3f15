// Stand-in host: the voucher step's write-back onto bills, through the class the bill's metadata names in "writeBack".
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

public final class VoucherService {
    private VoucherService() {
    }

    /**
     * Calls validate, then (when it reports nothing) writeBack of the bill's write-back class.
     * Returns bill id to message of the refused bills: empty when the write-back was done.
     */
    public static Map<Long, String> writeBack(String billEntity, VoucherOperation op, Map<Long, Voucher> vouchers) {
        JSONObject meta = Metadata.get(billEntity);
        String cls = meta == null ? null : meta.getString("writeBack");
        if (cls == null) {
            throw new IllegalStateException("no write-back class registered for " + billEntity);
        }
        AbstractDapWriteBackImpl impl = OperationService.newInstance(cls, AbstractDapWriteBackImpl.class);
        Map<Long, String> refused = impl.validate(op, billEntity, vouchers);
        if (refused != null && !refused.isEmpty()) {
            return refused;
        }
        try (TXHandle tx = TX.required()) {
            try {
                impl.writeBack(op, billEntity, vouchers);
            } catch (RuntimeException ex) {
                tx.markRollback();
                throw ex;
            }
        }
        return new LinkedHashMap<>();
    }
}
