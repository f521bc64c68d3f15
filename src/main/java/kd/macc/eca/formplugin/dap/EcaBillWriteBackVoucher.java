/*
 * Writes voucher numbers back onto bills after voucher operations, on the "cal" database route.
 * For Create, Submit and AdjustBillno it batch-updates the fvouchernum column of the bill's table
 * with each voucher's number. For Delete it sets that column to a single space for all listed
 * bills. Validation applies to Delete only: it turns the bill-to-voucher map into
 * bill-to-voucher-id pairs and passes them to PeriodHelper. The status hooks supply no field or
 * values.
 */
package kd.macc.eca.formplugin.dap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.PeriodHelper;

import org.apache.commons.lang.StringUtils;

public class EcaBillWriteBackVoucher extends AbstractDapWriteBackImpl {

    private static final Log logger = LogFactory.getLog(EcaBillWriteBackVoucher.class);


    @Override
    protected DBRoute getDBRoute() {
        // Both getDBRoute callers in writeBack send their SQL through this route.
        return DBRoute.of("cal");
    }

    @Override
    protected Object getVchEnableStatus() {
        return null;
    }

    @Override
    protected Object getVchDisableStatus() {
        return null;
    }

    @Override
    protected String getVchStatusField() {
        return null;
    }

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        logger.info("EcaBillWriteBackVoucher is starting");
        // The table name in the SQL is the entity's alias from metadata, so the bill entity number
        // decides which table is updated.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNumber);
        String sql;
        String update = " update ";
        String where = " where ";
        String fvouchernum = "fvouchernum";
        if (VoucherOperation.Create.equals(operation)) {
            // Each entry becomes [voucher number, bill id] in the order of the two placeholders,
            // e.g. bill 11 with voucher V001 sets fvouchernum to V001 where fid is 11.
            List<Object[]> params = billToVch.entrySet().stream().map(e-> new Object[]{e.getValue().getVoucherNo(),e.getKey()}).collect(Collectors.toList());
            sql =  update + mainEntityType.getAlias() + " set " + fvouchernum + " = ?  " + where + "fid = ? ";
            DB.executeBatch(getDBRoute(), sql, params);
            // Logging only; each written voucher number is logged after the batch runs.
            if(params != null && !params.isEmpty()){
                params.forEach(e-> logger.info("VoucherNun is " + e[0]));
            }
        } else if (VoucherOperation.Delete.equals(operation)) {
            sql =  update + mainEntityType.getAlias() + " set " + fvouchernum + " = ' ' ";
            // Bill ids are joined straight into the IN list, e.g. keys 11 and 12 give fid in
            // (11,12).
            sql += where + "fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")";
            DB.execute(getDBRoute(), sql);
        } else  if (VoucherOperation.Submit.equals(operation)) {
            // Submit runs the same update as Create, without the logging.
            List<Object[]> params = billToVch.entrySet().stream().map(e-> new Object[]{e.getValue().getVoucherNo(),e.getKey()}).collect(Collectors.toList());
            sql =  update + mainEntityType.getAlias() + " set " + fvouchernum + " = ?  " + where + "fid = ? ";
            DB.executeBatch(getDBRoute(), sql, params);
        } else if (VoucherOperation.AdjustBillno.equals(operation)) {
            // AdjustBillno also rewrites fvouchernum with the current voucher number; any other
            // operation leaves the table untouched.
            List<Object[]> params = billToVch.entrySet().stream().map(e-> new Object[]{e.getValue().getVoucherNo(),e.getKey()}).collect(Collectors.toList());
            sql =  update + mainEntityType.getAlias() + " set " + fvouchernum + " = ?  " + where + "fid = ? ";
            DB.executeBatch(getDBRoute(), sql, params);
        }
        logger.info("EcaBillWriteBackVoucher is endding");
    }

    @Override
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        // Operations other than Delete get null, and no period check is made.
        if(!VoucherOperation.Delete.equals(operation)){
            return null;
        }
        // Keys stay as bill ids and values become voucher ids, which is the shape
        // voucherInCurrentPeriod takes.
        Map<Long, Long> billToVchId =
                billToVch.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, y -> y.getValue().getId()));
        return PeriodHelper.voucherInCurrentPeriod(billEntityNumber, billToVchId);
    }
}
