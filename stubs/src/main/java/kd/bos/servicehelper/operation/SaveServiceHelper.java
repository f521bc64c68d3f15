// Stand-in for the host platform's SaveServiceHelper: stores rows (a new row gets a fresh id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.assignIds(row);
            Store.put(row.getDataEntityType().getName(), row.copy());
        }
        return rows;
    }
}
