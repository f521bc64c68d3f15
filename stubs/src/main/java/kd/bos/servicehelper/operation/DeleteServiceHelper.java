// Stand-in for the host platform's DeleteServiceHelper: removes the rows that the filters select.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Query.select(entity, filters, null)) {
            Store.remove(entity, row.getPkValue());
            count++;
        }
        return count;
    }
}
