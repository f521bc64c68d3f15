/*
 * Reshapes cost-summary report rows. Each row is re-keyed by its cost object's calculation basis
 * and regrouped. Then, depending on flags in EcaCostSumParam, doTransform adds cumulative quantity
 * and amount from init bills and cost carry bills, fills in cost-center group columns, or merges
 * cost centers away. The stages run in a fixed order on a DataSetX pipeline, and each one replaces
 * srcData, so later stages see earlier results. Every query is loaded through the report context's
 * current job, with filters built from the same parameter object by getCostObjectFilters and
 * getSumDataSetXFilters.
 */
package kd.macc.eca.report.cost;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

public class HandleDataSumRptRow implements IDataXTransform {

	/**
	 * Supplies the current job, which turns each OrmInput into a DataSetX in the same pipeline.
	 */
	private ReportDataCtx ctx;
	private EcaCostSumParam ecaCostSumParam;

	public HandleDataSumRptRow(EcaCostSumParam ecaCostSumParam, ReportDataCtx ctx) {
		this.ctx = ctx;
		this.ecaCostSumParam = ecaCostSumParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// The id column is always selected so that cost objects can be joined to source rows by
		// their costobject field.
		String selectFields = "id,";
		String calBasis = ecaCostSumParam.getCalBasis();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_costobjectf7");
		DynamicProperty property = mainEntityType.getProperty(calBasis);
		String calBasisStr = calBasis;
		// A basedata (non-flex) property selects its number, and any other property selects its
		// raw value, always aliased calbasis. For example, a basedata calBasis "material" gives
		// "id,material.number calbasis". calBasisStr is reused after "costobject." in the init and
		// carry queries, so calbasis is compared in the same form there.
		if (property instanceof BasedataProp && !(property instanceof FlexProp)) {
			calBasisStr = calBasis + ".number calbasis";
			selectFields += calBasisStr;
		} else {
			calBasisStr = calBasis + " calbasis";
			selectFields += calBasisStr;
		}
		OrmInput ormInputInit = new OrmInput("queryCostObject", "cad_costobjectf7",
				selectFields, this.getCostObjectFilters().toArray(new QFilter[0]));
		DataSetX costObjectDataSetX = this.ctx.getCurrentJob().fromInput(ormInputInit);
		// Drops any existing calbasis so the value joined from the cost object replaces it without
		// a name clash.
		srcData = srcData.removeFields("calbasis");
		// A left join keeps source rows that have no matching cost object; their calbasis is null.
		srcData = srcData.leftJoin(costObjectDataSetX).on("costobject", "id")
				.select(srcData.getRowMeta().getFieldNames(), new String[] { "calbasis" });
		// Rows that differ only by cost object but share calbasis and the other listed columns
		// merge here, with qty, amt, totalamt and alltotalamt summed.
		srcData = srcData.groupBy(new String[] { "calbasis", "currency", "costcenter", "costcentername", "costcenternumber", "biztype",
				"subelement", "subelementname", "subelementnumber", "costbehavior", "costcentergroup", "ccgroupnumber", "sumrow", "sourcetype" })
			.sum("qty").sum("amt").sum("totalamt").sum("alltotalamt");

		Boolean showSumQty = ecaCostSumParam.getShowSumQty();
		// Cumulative figures combine init bills and cost carry bills up to the selected period.
		if (showSumQty) {
			// Quantity and amount are selected twice: as qty/amt, and as sumqty/sumamt, which
			// later receive group totals. On init bills the cost object sits on the header.
			OrmInput ormInput = new OrmInput("SumInitRow", "eca_init",
					"costcenter,costcenter.name costcentername,costcenter.number costcenternumber,currency,entryentity.subelement.name subelementname,entryentity.subelement.number subelementnumber,entryentity.subelement.costbehavior costbehavior,entryentity.qty qty,entryentity.amount amt,costobject.biztype biztype,entryentity.subelement subelement,entryentity.qty sumqty,entryentity.amount sumamt,costobject."
							+ calBasisStr,
					this.getSumDataSetXFilters(true).toArray(new QFilter[0]));
			DataSetX initDataSetX = this.ctx.getCurrentJob().fromInput(ormInput);
			// On carry bills the cost object sits on each entry, and quantity comes from baseqty.
			OrmInput ormInputT = new OrmInput("SumCarryRow", "eca_costcarrybill",
					"costcenter,costcenter.name costcentername,costcenter.number costcenternumber,currency,entryentity.subelement.name subelementname,entryentity.subelement.number subelementnumber,entryentity.subelement.costbehavior costbehavior,entryentity.baseqty qty,entryentity.amount amt,entryentity.costobject.biztype biztype,entryentity.subelement subelement,entryentity.baseqty sumqty,entryentity.amount sumamt,entryentity.costobject."
							+ calBasisStr,
					this.getSumDataSetXFilters(false).toArray(new QFilter[0]));
			DataSetX carryDataSetX = this.ctx.getCurrentJob().fromInput(ormInputT);
			DataSetX sumDataSetX = DataSetXHelper.union(initDataSetX, carryDataSetX);
			// Tags each cumulative row with the sourcetype of a matching report row on the four
			// keys; rows with no report counterpart keep a null sourcetype.
			sumDataSetX = sumDataSetX.leftJoin(srcData).on("costcenter", "costcenter").on("biztype", "biztype")
					.on("subelement", "subelement").on("calbasis", "calbasis")
					.select(sumDataSetX.getRowMeta().getFieldNames(), new String[] { "sourcetype" });
			// Totals per cost center, business type, sub-element and calculation basis, shared by
			// both joins below.
			DataSetX groupSumDataSetX = sumDataSetX
					.groupBy(new String[] { "costcenter", "biztype", "subelement", "calbasis" }).sum("sumqty").sum("sumamt");
			
			// Keeps only cumulative rows with no current report row, so cumulative figures still
			// show where no current-period row exists. Their own sumqty/sumamt are replaced by the
			// group totals.
			DataSetX filterSumData = sumDataSetX.filter("sourcetype is null");
			filterSumData = filterSumData.removeFields("sumqty", "sumamt");
			filterSumData = filterSumData.leftJoin(groupSumDataSetX).on("costcenter", "costcenter").on("biztype", "biztype")
					.on("subelement", "subelement").on("calbasis", "calbasis")
					.select(filterSumData.getRowMeta().getFieldNames(), new String[] { "sumqty", "sumamt" });
			// Every report row receives the totals for its four keys; rows without cumulative data
			// get null sumqty and sumamt.
			srcData = srcData.leftJoin(groupSumDataSetX).on("costcenter", "costcenter").on("biztype", "biztype")
					.on("subelement", "subelement").on("calbasis", "calbasis")
					.select(srcData.getRowMeta().getFieldNames(), new String[] { "sumqty", "sumamt" });
			// Adds the unmatched cumulative rows to the report rows through
			// DataSetXHelper.unionIfRowDiff.
			srcData = DataSetXHelper.unionIfRowDiff(srcData, filterSumData);
		}
		Boolean showCCGroup = ecaCostSumParam.getShowCCGroup();
		// Loads the org's cost-center groups that are effective now (effectdate <= now < expdate).
		// When an id greater than zero is given, only that one group is loaded.
		if (showCCGroup) {
			List<QFilter> qFilters = Lists.newArrayList();
			Long orgId = ecaCostSumParam.getOrgId();
			qFilters.add(new QFilter("org", "=", orgId));
			Long costCenterGroupId = ecaCostSumParam.getCostCenterGroupId();
			if(costCenterGroupId != null && costCenterGroupId > 0L) {
				qFilters.add(new QFilter("id", "=", costCenterGroupId));
			}
			Date date = new Date();
			QFilter dateFilter = new QFilter("effectdate", "<=", date);
			dateFilter.and("expdate", ">", date);
			qFilters.add(dateFilter);
			OrmInput ormInput = new OrmInput("HandleDataSumRptRow", "cad_costcentergroup",
					"id costcentergroup,number ccgroupnumber,entryentity.costcenter costcenterId",
					qFilters.toArray(new QFilter[0]));
			DataSetX ccGroupData = this.ctx.getCurrentJob().fromInput(ormInput);
			// Removes the old group columns so the joined ones take their names.
			srcData = srcData.removeFields("costcentergroup");
			srcData = srcData.removeFields("ccgroupnumber");
			// Joins on each group entry's cost center. A cost center in more than one loaded group
			// yields one row per group; a cost center in none gets nulls.
			srcData = srcData.leftJoin(ccGroupData).on("costcenter", "costcenterId").select(srcData.getRowMeta().getFieldNames(), new String[] { "costcentergroup", "ccgroupnumber" });
			
			// Turns the nulls left by unmatched cost centers into 0 and an empty string.
			srcData = srcData.map(new SumRptMapFunction());

		}
		Boolean showCostCenter = ecaCostSumParam.getShowCostCenter();
		// Hiding cost centers sets them to the constants 0, "" and "", then regroups so rows from
		// different cost centers merge. sumqty and sumamt are summed only when showSumQty is set,
		// because only then do those columns exist.
		if(!showCostCenter) {
			srcData = srcData.removeFields("costcenter", "costcentername", "costcenternumber");
			srcData = srcData.addFields(new Field[] {new Field("costcenter", DataType.LongType),
					new Field("costcentername", DataType.StringType), new Field("costcenternumber", DataType.StringType)},
					new Object[] {0L, "", ""});
			if (showSumQty) {
				srcData = srcData.groupBy(new String[] { "calbasis", "currency", "costcenter", "costcentername", "costcenternumber", "biztype",
					"subelement", "subelementname", "subelementnumber", "costbehavior", "costcentergroup", "ccgroupnumber", "sumrow", "sourcetype" })
					.sum("qty").sum("amt").sum("totalamt").sum("alltotalamt").sum("sumqty").sum("sumamt");
			} else {
				srcData = srcData.groupBy(new String[] { "calbasis", "currency", "costcenter", "costcentername", "costcenternumber", "biztype",
					"subelement", "subelementname", "subelementnumber", "costbehavior", "costcentergroup", "ccgroupnumber", "sumrow", "sourcetype" })
					.sum("qty").sum("amt").sum("totalamt").sum("alltotalamt");
			}
		}
		return srcData;
	}
	
	/**
	 * Filters on the cost object query: org always, plus any of group cost centers, chosen cost
	 * centers and comma-separated business types that are given. With both cost-center conditions
	 * present, a cost center must satisfy each. The group check here only tests for null, unlike
	 * the greater-than-zero check in doTransform.
	 */
	private List<QFilter> getCostObjectFilters() {
		List<QFilter> sumFilters = new ArrayList<>(10);
		Long orgId = ecaCostSumParam.getOrgId();
		sumFilters.add(new QFilter("org", "=", orgId));
		Long costCenterGroupId = ecaCostSumParam.getCostCenterGroupId();
		if (costCenterGroupId != null) {
			List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupId);
			sumFilters.add(new QFilter("costcenter", "in", costCenterIds));
		}
		List<Long> costCenterIds = ecaCostSumParam.getCostCenterIds();
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			sumFilters.add(new QFilter("costcenter", "in", costCenterIds));
		}
		String biztype = ecaCostSumParam.getBizType();
		if (!CadEmptyUtils.isEmpty(biztype)) {
			sumFilters.add(new QFilter("biztype", "in", biztype.split(",")));
		}
		return sumFilters;
	}

	/**
	 * isInit swaps field paths. Init bills hold the cost object on the header and the period on
	 * the entry, while carry bills are the reverse. Period <= selected makes the totals
	 * cumulative.
	 */
	private List<QFilter> getSumDataSetXFilters(boolean isInit) {
		List<QFilter> sumFilters = new ArrayList<QFilter>(10);
		Long orgId = ecaCostSumParam.getOrgId();
		sumFilters.add(new QFilter("org", "=", orgId));
		Long costAccountId = ecaCostSumParam.getCostAccountId();
		sumFilters.add(new QFilter("costaccount", "=", costAccountId));
		Long currency = ecaCostSumParam.getCurrencyId();
		sumFilters.add(new QFilter("currency", "=", currency));
		// 成本中心
		Long costCenterGroupId = ecaCostSumParam.getCostCenterGroupId();
		if (costCenterGroupId != null) {
			List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupId);
			sumFilters.add(new QFilter("costcenter", "in", costCenterIds));
		}
		List<Long> costCenterIds = ecaCostSumParam.getCostCenterIds();
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			sumFilters.add(new QFilter("costcenter", "in", costCenterIds));
		}
		// 成本对象
		String field = "entryentity.costobject";
		if (isInit) {
			field = "costobject";
		}
		// 会计期间
		Long periodId = ecaCostSumParam.getPeriodId();
		if (isInit) {
			sumFilters.add(new QFilter("entryentity.period", "<=", periodId));
		} else {
			sumFilters.add(new QFilter("period", "<=", periodId));
		}
		// 计算对象
		List<Long> projectNumberIds = ecaCostSumParam.getProjectNumberIds();
		if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
			sumFilters.add(new QFilter(field + ".projectnumber", "in", projectNumberIds));
		}
		String calRange = ecaCostSumParam.getCalRange();
		if (!CadEmptyUtils.isEmpty(calRange)) {
			// 计算范围
			String[] calRangeValue = calRange.split(";");
			sumFilters.add(new QFilter(field + ".srcbillnumber", "in", calRangeValue));
		}
		// 交易类型
		String biztype = ecaCostSumParam.getBizType();
		if (!CadEmptyUtils.isEmpty(biztype)) {
			sumFilters.add(new QFilter(field + ".biztype", "in", biztype.split(",")));
		}
		return sumFilters;
	}

}
