/*
 * Map step that leaves the row layout unchanged and replaces a null costcentergroup with 0 and a
 * null ccgroupnumber with an empty string, as left after the cost-center group join.
 */
package kd.macc.eca.report.cost;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class SumRptMapFunction extends MapFunction {
	
	private static final long serialVersionUID = 1L;

	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	public RowX map(RowX rowx) {
		
		int costCenterGroupIndex = this.getSourceRowMeta().getFieldIndex("costcentergroup");
		int ccGroupNumberIndex = this.getSourceRowMeta().getFieldIndex("ccgroupnumber");

		if (rowx.get(costCenterGroupIndex) == null) {
			rowx.set(costCenterGroupIndex, 0L);
		}
		if (rowx.get(ccGroupNumberIndex) == null) {
			rowx.set(ccGroupNumberIndex, "");
		}
		return rowx;
	}

}
