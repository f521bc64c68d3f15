// Stand-in host: the report query and hyperlink actions of a report view (plugin events around the data pipeline).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class ReportEngine {
    private static final String LIST_KEY = "reportlistap";

    private ReportEngine() { }

    /**
     * A query of the report view: the filter panel's values become the query's filter; every plugin's verifyQuery must
     * pass; then beforeQuery, the data pipeline, afterCreateColumn, processRowData, the grid's rows, afterQuery.
     * Returns false when a plugin refused the query.
     */
    public static boolean query(IFormView view) {
        ReportView rv = reportView(view);
        ReportQueryParam param = rv.getQueryParam();
        FilterInfo filter = new FilterInfo();
        JSONObject fields = rv.getMeta().getJson().getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                filter.put(key, rv.getModel().getValue(key));
            }
        }
        param.setFilter(filter);
        List<AbstractReportFormPlugin> plugins = plugins(rv);
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                rv.getLog().add("report query refused by " + p.getClass().getSimpleName());
                return false;
            }
        }
        for (AbstractReportFormPlugin p : plugins) {
            p.beforeQuery(param);
        }
        ReportDataRunner.Result result = ReportDataRunner.run(rv.getMeta().getName(), param);
        ReportList list = rv.getReportList();
        CreateColumnEvent ce = new CreateColumnEvent(list, result.columns);
        for (AbstractReportFormPlugin p : plugins) {
            p.afterCreateColumn(ce);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(result.rows);
        for (AbstractReportFormPlugin p : plugins) {
            p.processRowData(LIST_KEY, rows, param);
        }
        ReportListModel model = list.getReportModel();
        model.setColumns(ce.getColumns());
        model.setRows(rows);
        model.setReportQueryParam(param);
        rv.getLog().add("report query: " + rows.size() + " rows");
        for (AbstractReportFormPlugin p : plugins) {
            p.afterQuery(param);
        }
        return true;
    }

    /** A click on the hyperlink cell of fieldName in row rowIndex (0-based); false when that column is no hyperlink. */
    public static boolean hyperlink(IFormView view, String fieldName, int rowIndex) {
        ReportView rv = reportView(view);
        ReportList list = rv.getReportList();
        ReportListModel model = list.getReportModel();
        boolean link = ReportDataRunner.leafColumns(model.getColumns()).stream()
                .anyMatch(c -> c.getFieldKey().equals(fieldName) && c.isHyperlink());
        if (!link) {
            rv.getLog().add("hyperlink " + fieldName + ": no hyperlink column");
            return false;
        }
        if (rowIndex < 0 || rowIndex >= model.getRowCount()) {
            throw new IndexOutOfBoundsException("report row " + rowIndex + " of " + model.getRowCount());
        }
        rv.getLog().add("hyperlink " + fieldName + "[" + rowIndex + "]");
        list.fireHyperLinkClick(fieldName, rowIndex);
        return true;
    }

    /** The rows of the report view's grid after the last query. */
    public static List<DynamicObject> rows(IFormView view) {
        return reportView(view).getReportList().getReportModel().getRows();
    }

    private static ReportView reportView(IFormView view) {
        if (!(view instanceof ReportView)) {
            throw new IllegalArgumentException("not a report view: " + view);
        }
        return (ReportView) view;
    }

    private static List<AbstractReportFormPlugin> plugins(FormView view) {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) p);
            }
        }
        return list;
    }
}
