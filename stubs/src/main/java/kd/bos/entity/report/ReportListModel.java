// Stand-in for the host platform's report list model: the result rows of the last query and its query parameter.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {
    private ReportQueryParam reportQueryParam;
    private List<DynamicObject> rows = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();

    public DynamicObject getRowData(int rowIndex) { return rows.get(rowIndex); }
    public int getRowCount() { return rows.size(); }
    public ReportQueryParam getReportQueryParam() { return reportQueryParam; }
    public void setReportQueryParam(ReportQueryParam reportQueryParam) { this.reportQueryParam = reportQueryParam; }
    /** Host helpers: the rows and the columns that the last query produced. */
    public List<DynamicObject> getRows() { return rows; }
    public void setRows(List<DynamicObject> rows) { this.rows = rows; }
    public List<AbstractReportColumn> getColumns() { return columns; }
    public void setColumns(List<AbstractReportColumn> columns) { this.columns = columns; }
}
