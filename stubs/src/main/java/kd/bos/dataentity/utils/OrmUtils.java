// Stand-in for the host platform's OrmUtils: clones a row.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A deep copy of the row; with clearPk the copy and its entry rows lose their ids, so saving stores a new row. */
    public static Object clone(DynamicObject row, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject copy = row.copy();
        if (clearPk) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject row) {
        row.getValues().remove("id");
        for (Object v : row.getValues().values()) {
            if (v instanceof java.util.List) {
                for (Object item : (java.util.List<?>) v) {
                    if (item instanceof DynamicObject) {
                        clearIds((DynamicObject) item);
                    }
                }
            }
        }
    }
}
