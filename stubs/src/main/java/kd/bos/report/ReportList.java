// Stand-in for the host platform's ReportList: the report grid holding the last query's rows and its hyperlink listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final ReportListModel reportModel = new ReportListModel();

    public ReportList() { }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    public ReportListModel getReportModel() { return reportModel; }

    /** Host helper: a click on the hyperlink cell of that field in that row. */
    public void fireHyperLinkClick(String fieldName, int rowIndex) {
        DynamicObject row = reportModel.getRowData(rowIndex);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
