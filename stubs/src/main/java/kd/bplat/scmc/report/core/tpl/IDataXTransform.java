// Stand-in for the report framework's transform over the AlgoX DataSetX of the running job.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    DataSetX doTransform(DataSetX srcData);
}
