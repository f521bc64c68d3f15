/*
 * Post-processes the final report DataSet. It appends a subtotal row per cost center and currency,
 * re-sorts, and then appends grand-total rows per currency built from those subtotals. The label
 * goes into costcenternum, and an orderby marker of '1' for subtotals and '2' for totals is added.
 * The constructor arguments are not kept.
 */
package kd.macc.eca.report.cost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.utils.DataSetUtils;

public class CostDetailItemDiyTotalRow implements IDataTransform {

	public CostDetailItemDiyTotalRow(CostDetailItemParam costDetailItemParam, ReportDataCtx ctx) {
	}

	@Override
	public DataSet doTransform(DataSet srcData) {
		// Groups a copy so that srcData can still be unioned afterwards. qty and amount are summed
		// per cost center and currency.
		DataSet smallDataSet = srcData.copy().groupBy(new String[]{ "costcenter", "currency" }).sum("qty").sum("amount").finish()
				.addField(ResManager.loadKDString("'小计'", "CostDetailItemDiyTotalRow_0", "macc-eca", new Object[0]), "costcenternum").addField("'1'", "orderby");
		
		// Both sides of the union need the same columns, so every source column the subtotal lacks
		// is added to it as null.
		List<String> leftSelectFileName = this.getLeftSelectFileName(srcData.getRowMeta().getFieldNames(), smallDataSet.getRowMeta().getFieldNames());
		smallDataSet = smallDataSet.addNullField(leftSelectFileName.toArray(new String[0]));
		srcData = DataSetUtils.union(srcData, smallDataSet.copy());
		// Sorting after the union places each subtotal among its own cost center's rows, ordered
		// by the orderby marker.
		srcData = srcData.orderBy(new String[] { "costcenter", "orderby", "period", "billtype", "srcbillno" });
		
		// Totals are summed from the subtotals rather than from the detail rows. They are unioned
		// after the sort, so they end up at the bottom of the result.
		DataSet totalDataSet = smallDataSet.groupBy(new String[] { "currency" }).sum("qty").sum("amount").finish()
				.addField(ResManager.loadKDString("'合计'", "CostDetailItemDiyTotalRow_1", "macc-eca", new Object[0]), "costcenternum").addField("'2'", "orderby");
		
		leftSelectFileName = this.getLeftSelectFileName(srcData.getRowMeta().getFieldNames(), totalDataSet.getRowMeta().getFieldNames());
		totalDataSet = totalDataSet.addNullField(leftSelectFileName.toArray(new String[0]));
		srcData = DataSetUtils.union(srcData, totalDataSet);
		return srcData;
	}
	
	/**
	 * Returns the left names that do not appear on the right, in left order. For example, left [a,
	 * b, c] and right [b] give [a, c].
	 */
	private List<String> getLeftSelectFileName(String[] leftFieldNames, String[] rightFileNames) {
		Boolean containFlag = false;
		ArrayList<String> selectFileNameList = new ArrayList<String>();
		for (String leftFieldName : leftFieldNames) {
			containFlag = false;
			for (String rightFileName : rightFileNames) {
				if (rightFileName.equals(leftFieldName)) {
					containFlag = true;
					break;
				}
			}
			if (!containFlag) {
				selectFileNameList.add(leftFieldName);
			}
		}
		return selectFileNameList;
	}

}
