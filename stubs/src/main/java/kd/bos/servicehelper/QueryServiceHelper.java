// Stand-in for the host platform's QueryServiceHelper: flat queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilderHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Query.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.select(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Query.select(entity, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /**
     * The algoKey argument is ignored in this stub, unlike the platform's version, which uses it
     * as the key that names the query's DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        List<Query.Column> cols = Query.columns(select);
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).alias;
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : Query.query(entity, select, filters, orderBy, -1)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.getValues().get(names[i]);
            }
            rows.add(values);
        }
        return DataSetBuilderHelper.fromRows(names, rows);
    }
}
