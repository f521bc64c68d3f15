// Stand-in for the report framework's data context: query params, fixed filters and the running AlgoX job.
package kd.bplat.scmc.report.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;

public class ReportDataCtx {
    private final Map<String, Object> params = new HashMap<>();
    private List<QFilter> fixedFs;
    private boolean showBlockEntity = true;
    private JobSession currentJob;

    public Object getParam(String key) { return params.get(key); }
    public Map<String, Object> getParams() { return params; }
    public List<QFilter> getFixedFs() { return fixedFs; }
    public void setFixedFs(List<QFilter> fixedFs) { this.fixedFs = fixedFs; }
    public boolean isShowBlockEntity() { return showBlockEntity; }
    public void setShowBlockEntity(boolean showBlockEntity) { this.showBlockEntity = showBlockEntity; }
    public JobSession getCurrentJob() { return currentJob; }
    public void setCurrentJob(JobSession currentJob) { this.currentJob = currentJob; }
    public void logInfo(String msg) { System.out.println("[report] " + msg); }
}
