// Stand-in for the host platform's ReportFilter: the report's filter panel; search runs the query, and it keeps the saved filter schemes.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.host.ReportEngine;

public class ReportFilter extends Control {
    private final List<FilterScheme> schemes = new ArrayList<>();

    public ReportFilter() {
        this(null);
    }

    public ReportFilter(String key) {
        super(key);
        schemes.add(new FilterScheme("default", "默认方案", true));
    }

    /** Runs the report query of the view, as the search button does. */
    public void search() {
        ReportEngine.query(getView());
    }

    /** The saved schemes; the list itself, so removing a scheme removes it from the panel. Read by reflection. */
    @SuppressWarnings("unused")
    private List<FilterScheme> getSchemeList() {
        return schemes;
    }
}
