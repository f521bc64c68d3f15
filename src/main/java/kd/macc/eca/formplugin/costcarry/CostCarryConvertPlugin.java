/*
 * Fills in the source bill id on cost carry bills produced by a bill conversion, so up and down
 * link queries can find the source. It collects the srcbillno of every converted
 * eca_costcarrybill, finds aca_matalloc records with those bill numbers in a single query, and
 * writes each matching id into the target's srcbillid. Targets whose source number has no match
 * keep their existing srcbillid.
 */
package kd.macc.eca.formplugin.costcarry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据转换，关联上源单的pk值（为了支持下查上查功能）
 */
public class CostCarryConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only targets of the eca_costcarrybill entity are handled; the set is sized to this array
        // because each target adds at most one number.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("eca_costcarrybill");
        // 源单的billNo集合
        Set<String> billNos = new HashSet<>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            billNos.add(entity.getDataEntity().getString("srcbillno"));
        }
        // With no source numbers there is nothing to query, so the method returns before building
        // an IN filter.
        if(billNos.isEmpty()){
            return;
        }
        // 根据billNo，关联查询源单pkid
        QFilter[] filters = {new QFilter("billno", "in", billNos)};
        DynamicObjectCollection matAllocs = QueryServiceHelper.query("aca_matalloc","id,billno",filters);
        // Maps source bill number to source id; if two aca_matalloc rows share a bill number, the
        // row read later overwrites the earlier one.
        Map<String,Long> relates = new HashMap<>(16);
        for(DynamicObject matAlloc : matAllocs){
            relates.put(matAlloc.getString("billno"),matAlloc.getLong("id"));
        }
        // 根据billNo，关联成本结转单记录
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject carryBill = entity.getDataEntity();
            String srcBillNo = carryBill.getString("srcbillno");
            Long srcBillId = relates.get(srcBillNo);
            // An unmatched number (null) or a zero id is skipped, so srcbillid is only ever
            // overwritten with a real id.
            if(srcBillId == null || srcBillId == 0L){
                continue;
            }
            carryBill.set("srcbillid", srcBillId);
        }
    }
}
