// Stand-in for the host platform's report view: a form view with the report's query parameter, filter panel, common filter grid and result grid.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.ReportDataRunner;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter param, IFormView parent) {
        super(param, parent);
        if (param.getCaption() == null && meta.getJson() != null) {
            param.setCaption(meta.getJson().getString("caption"));
        }
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public ReportFilter getCustomFilterContainer() {
        return getControl("reportfilterap");
    }

    /** Host helper: the result grid. */
    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    /** The common filter grid starts with a column per filter field and report column (a reference also by number and name). */
    @Override
    protected Control createControl(String key) {
        Control c = super.createControl(key);
        if ("commonfs".equals(key) && c instanceof FilterGrid) {
            List<Map<String, Object>> cols = new ArrayList<>();
            JSONObject fields = meta.getJson().getJSONObject("fields");
            if (fields != null) {
                for (String f : fields.keySet()) {
                    Object kind = fields.get(f);
                    addFilterColumn(cols, f, kind instanceof String && !isPlain((String) kind) || kind instanceof JSONObject);
                }
            }
            for (ReportColumn col : ReportDataRunner.columnMeta(ReportDataRunner.reportMeta(meta.getName())).values()) {
                addFilterColumn(cols, col.getFieldKey(), col.getEntityId() != null);
            }
            ((FilterGrid) c).setFilterColumns(cols);
        }
        return c;
    }

    private static boolean isPlain(String kind) {
        return java.util.Arrays.asList("text", "decimal", "integer", "long", "date", "boolean", "combo", "amount", "qty").contains(kind);
    }

    private static void addFilterColumn(List<Map<String, Object>> cols, String field, boolean reference) {
        for (String name : reference ? new String[]{field + ".number", field + ".name"} : new String[]{field}) {
            boolean present = false;
            for (Map<String, Object> c : cols) {
                present |= name.equals(c.get("fieldName"));
            }
            if (!present) {
                Map<String, Object> col = new HashMap<>();
                col.put("fieldName", name);
                cols.add(col);
            }
        }
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        Control list = getControls().get("reportlistap");
        if (list instanceof ReportList && ((ReportList) list).getReportModel().getReportQueryParam() != null) {
            ReportListModel m = ((ReportList) list).getReportModel();
            List<ReportColumn> shown = new ArrayList<>();
            for (ReportColumn c : ReportDataRunner.leafColumns(m.getColumns())) {
                if (!c.isHide()) {
                    shown.add(c);
                }
            }
            sb.append("  report columns: ");
            for (int i = 0; i < shown.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(shown.get(i).getFieldKey()).append(shown.get(i).isHyperlink() ? "(link)" : "");
            }
            sb.append("\n  report rows: ").append(m.getRowCount()).append('\n');
            for (DynamicObject r : m.getRows()) {
                StringBuilder line = new StringBuilder();
                for (ReportColumn c : shown) {
                    line.append(line.length() == 0 ? "" : ", ").append(c.getFieldKey()).append('=').append(show(r.get(c.getFieldKey())));
                }
                sb.append("    ").append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
