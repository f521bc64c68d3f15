/*
 * Report data handle for the cost detail report. setupCtx reads a CostDetailItemParam from the
 * context into a field, and later hooks read that field, so setupCtx must run before them. It adds
 * fixed filters for org, cost account, period, cost center, sub-element, project and source bill.
 * It also narrows the eca_init and eca_costcarrybill blocks by cost object. A blank bill type fill
 * is queued after the union, and subtotal and total rows are queued on the final result.
 * buildShowColumn hides helper columns and formats the link and quantity columns.
 */
package kd.macc.eca.report.cost;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本明细报表数据获取
 */
public class CostDetailItemSourceCf implements IReportDataHandle {
	
	private final Log logger = LogFactory.getLog(CostDetailItemSourceCf.class);
	
	/**
	 * Helper columns that buildShowColumn hides.
	 */
	private Set<String> hideProps = Sets.newHashSet("orderby", "currency", "costcenter", "srcbillid");
	private CostDetailItemParam costDetailItemParam;

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		logger.info("开始设置上下文");
		// The parameter is stored under the class's full name. getFixedFilter dereferences it, so
		// it must be present.
		this.costDetailItemParam = (CostDetailItemParam)ctx.getParam(CostDetailItemParam.class.getName());
		// 设置是否在数据包上显示参与分摊的对象数据信息
		ctx.setShowBlockEntity(false);
		// Appends to any fixed filters already in the context instead of replacing them. It
		// creates the list only when none exists.
		List<QFilter> fixedFs = ctx.getFixedFs();
		if (fixedFs == null) {
			ctx.setFixedFs(this.getFixedFilter());
		} 
		else {
			fixedFs.addAll(this.getFixedFilter());
		}
	}
	
	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		logger.info("修改固定数据块");
		Iterator<SrcBlockConf> blockIterator = blockCollector.iterator();
        // A null or empty set leaves every block's data filter as it was.
        Set<Long> costObjectIds = costDetailItemParam.getCostObjectIds();
        while(blockIterator.hasNext()) {
        	SrcBlockConf blockConf = blockIterator.next();
        	String srcEntity = blockConf.getSrcEntity();
        	QFilter dataFs = blockConf.getDataFs();
        	// On eca_init the cost object is a header field, while on eca_costcarrybill it sits
        	// under entryentity. Either filter is ANDed onto the block's existing filter, or used
        	// alone when the block has none.
        	if("eca_init".equals(srcEntity)) {
        		if(!CadEmptyUtils.isEmpty(costObjectIds)) {
        			QFilter costObjectQf = new QFilter("costobject", "in", costObjectIds);
        			dataFs =  dataFs == null ? costObjectQf : dataFs.and(costObjectQf);
        		}
        	}else if("eca_costcarrybill".equals(srcEntity)) {
        		if(!CadEmptyUtils.isEmpty(costObjectIds)) {
        			QFilter costObjectQf = new QFilter("entryentity.costobject", "in", costObjectIds);
        			dataFs =  dataFs == null ? costObjectQf : dataFs.and(costObjectQf);
        		}
        	}
        	blockConf.setDataFs(dataFs);
		}

	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		ctx.logInfo(ResManager.loadKDString("处理数据块数据", "CostDetailItemSourceCf_0", "macc-eca", new Object[0]));
		// Blank bill types are filled after all blocks are merged.
		transCollector.add(new CostDetailItemHandleRow(this.costDetailItemParam, ctx));
	}
	
	

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		
	}

	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		
	}

	@Override
	public void beforeAddSumRow(ReportDataCtx ctx) {
		logger.info("在添加汇总行前设置汇总方案，或者其他上下文设置");
	}

	@Override
	public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		logger.info("添加完汇总行后执行的数据转换");
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		logger.info("生成最终的数据包后，执行的数据转换");
		// Subtotal and total rows are appended only once the final data package exists.
		transCollector.add(new CostDetailItemDiyTotalRow(this.costDetailItemParam, ctx));
	}

	private List<QFilter> getFixedFilter() {
		List<QFilter> commonFilters = new ArrayList<>();
		
		Long orgId = costDetailItemParam.getOrgId();
		// The org and cost account filters are added unconditionally, even when their ids are
		// null.
		QFilter orgQf = new QFilter("org", "=", orgId);
		commonFilters.add(orgQf);
		
		Long costAccountId = costDetailItemParam.getCostAccountId();
		QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
		commonFilters.add(costAccountQf);
		
		Boolean isSumLink = costDetailItemParam.getIsSumLink();
		
		Set<Long> periodIds = costDetailItemParam.getPeriodIds();
        if(!CadEmptyUtils.isEmpty(periodIds)) {
        	if(periodIds.size() == 1) {
        		// This loop takes the single element out of the one-element set.
        		Long periodId = 0L;
        		for (Long period : periodIds) {
        			periodId = period;
				}
        		// For example, periodIds {101} with isSumLink true filters period at or below 101,
        		// while false filters period equal to 101.
        		if (isSumLink) {
        			QFilter periodQf = new QFilter("period", "<=", periodId);
    				commonFilters.add(periodQf);
				}
        		else {
        			QFilter periodQf = new QFilter("period", "=", periodId);
    				commonFilters.add(periodQf);
				}

        	}else {
        		QFilter periodQf = new QFilter("period", "in", periodIds);
				commonFilters.add(periodQf);
			}
        }
		
		Set<Long> costCenterIds = costDetailItemParam.getCostCenterIds();
		// Only null is checked here, so an empty set still produces an in filter.
		if(costCenterIds != null) {
			QFilter costcenterQf = new QFilter("costcenter", "in", costCenterIds);
			commonFilters.add(costcenterQf);
		}

		Set<Long> subElementIds = costDetailItemParam.getSubElementIds();
		if (!CadEmptyUtils.isEmpty(subElementIds)) {
			QFilter subElementIdQf = new QFilter("subelement", "in", subElementIds);
			commonFilters.add(subElementIdQf);
		}

		List<Long> projectNumberIds = costDetailItemParam.getProjectNumberIds();
		if(!CadEmptyUtils.isEmpty(projectNumberIds)) {
			commonFilters.add(new QFilter("costobject.projectnumber", "in", projectNumberIds));
		}
		
		String calRange = costDetailItemParam.getCalrange();
		if(!CadEmptyUtils.isEmpty(calRange)) {
			// Splits on semicolons. For example, SO01;SO02 becomes an in filter over [SO01, SO02].
			String[] calRangeValue = calRange.split(";");
			commonFilters.add(new QFilter("costobject.srcbillnumber", "in", calRangeValue));
		}
		return commonFilters;
	}

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while(iterator.hasNext()) {
            // Each column is cast to ReportColumn, so every entry in cols must be one.
            ReportColumn repCol = (ReportColumn)iterator.next();

            String fieldKey = repCol.getFieldKey();
            if(hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }else if("srcbillno".equals(fieldKey)) {
            	// Source bill numbers are shown as hyperlinks, and quantities take their unit from
            	// the unit field.
            	repCol.setHyperlink(true);
            }else if("qty".equals(fieldKey)) {
            	repCol.setMeasureUnitField("unit");
            	repCol.setFieldType("qty");
            }
        }
        return cols;
    }
	
}
