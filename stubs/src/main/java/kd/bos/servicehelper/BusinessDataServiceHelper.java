// Stand-in for the host platform's BusinessDataServiceHelper: loads whole rows (references as nested rows) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The select list is ignored in this stub, so each copy carries every property, while the
     * platform loads only the named fields and the key.
     */
    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> rows = Query.select(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0).copy();
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.find(entity, pk);
        return row == null ? null : row.copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : Query.select(entity, filters, null)) {
            copies.add(row.copy());
        }
        return copies.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
