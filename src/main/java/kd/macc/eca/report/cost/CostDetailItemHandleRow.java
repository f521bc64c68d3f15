/*
 * Looks up the primary key of the bos_entityobject record numbered eca_init and, if one exists,
 * maps every row so that blank bill types receive it. If none is found, the data passes through
 * untouched.
 */
package kd.macc.eca.report.cost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostDetailItemHandleRow implements IDataXTransform {

	/**
	 * The constructor arguments are ignored.
	 */
	public CostDetailItemHandleRow(CostDetailItemParam costDetailItemParam, ReportDataCtx ctx) {
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		List<QFilter> queryFilter = new ArrayList<>();
        QFilter filterNumber=new QFilter("number", "=", "eca_init");
        queryFilter.add(filterNumber);
        // At most one key is fetched, with no ordering given.
        List<Object> billType = QueryServiceHelper.queryPrimaryKeys("bos_entityobject", queryFilter.toArray(new QFilter[]{}), null, 1);  //单据类型
        if(!CadEmptyUtils.isEmpty(billType)) {
            Object billTypeId = billType.get(0);
            srcData = srcData.map(new CostDetailItemFillMapFunction(billTypeId));
        }
		return srcData;
				
	}

}
