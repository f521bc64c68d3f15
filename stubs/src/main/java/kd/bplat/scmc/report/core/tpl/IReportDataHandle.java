// Stand-in for the report framework's data handle: the hooks a report's data class plugs into each step of the query.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {
    default void setupCtx(ReportDataCtx ctx) { }
    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) { }
    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) { }
    default void beforeGroupData(ReportDataCtx ctx) { }
    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) { }
    default void beforeAddSumRow(ReportDataCtx ctx) { }
    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) { }
    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) { }
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) { return cols; }
}
