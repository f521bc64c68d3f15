// Stand-in for the report framework's transform over the final DataSet.
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

public interface IDataTransform {
    DataSet doTransform(DataSet srcData);
}
