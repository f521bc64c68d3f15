// Stand-in for the cost accounting module's DataSetUtils: DataSet helpers.
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public final class DataSetUtils {
    private DataSetUtils() {
    }

    /** The rows of both; fields line up by name, fields only one side has are kept and null on the other. */
    public static DataSet union(DataSet first, DataSet second) {
        return first.union(second);
    }
}
