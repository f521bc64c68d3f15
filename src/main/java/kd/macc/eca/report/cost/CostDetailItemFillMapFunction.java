/*
 * Row mapper that writes the constructor's id into billtype when that column is null or an empty
 * string. Every other value and the row layout are left unchanged.
 */
package kd.macc.eca.report.cost;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

// 单据类型字段为空时填充默认单据类型
public class CostDetailItemFillMapFunction extends MapFunction {

    private Object billTypeId;
    public CostDetailItemFillMapFunction(Object billTypeId) {
        this.billTypeId = billTypeId;
    }

    @Override
    public RowX map(RowX rowX) {
        // The column index is looked up on each call. The result meta is the source meta, so the
        // output schema is identical.
        int billtypeindex = this.sourceRowMeta.getFieldIndex("billtype");
        Object billType = rowX.get(billtypeindex);
        if(billType == null || "".equals(billType)) {
            rowX.set(billtypeindex, billTypeId);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
