// Stand-in for the cost accounting module's DataSetXHelper: DataSetX helpers.
package kd.macc.cad.common.utils;

import kd.bos.algox.DataSetX;

public final class DataSetXHelper {
    private DataSetXHelper() {
    }

    /** The rows of both; fields line up by name, fields only one side has are kept and null on the other. */
    public static DataSetX union(DataSetX first, DataSetX second) {
        return first.union(second);
    }

    /** As union, for two DataSetX whose field lists may differ (in order or in fields). */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        return first.union(second);
    }
}
