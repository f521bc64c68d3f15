// Stand-in for the report framework's source block: a source entity whose rows feed the report through a field map.
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private String name;
    private String srcEntity;
    /** Report field → source path (e.g. "entryentity.qty") or constant ('C', 0, 0L, null). */
    private Map<String, String> fieldMap = new LinkedHashMap<>();
    private QFilter dataFs;

    public SrcBlockConf(String name, String srcEntity) { this.name = name; this.srcEntity = srcEntity; }

    public String getName() { return name; }
    public String getSrcEntity() { return srcEntity; }
    public Map<String, String> getFieldMap() { return fieldMap; }
    public QFilter getDataFs() { return dataFs; }
    public void setDataFs(QFilter dataFs) { this.dataFs = dataFs; }

    @Override
    public String toString() { return name + "(" + srcEntity + ")"; }
}
