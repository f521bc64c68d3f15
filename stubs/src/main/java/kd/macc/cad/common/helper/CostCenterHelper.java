// Stand-in for the cost accounting module's CostCenterHelper: members of a cost center group (cad_costcentergroup entryentity.costcenter).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostCenterHelper {
    /** Ids of the cost centers listed in the group's entries, in entry order, without repeats. */
    public static List<Long> getCostCenterByCCGroup(Long groupId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("cad_costcentergroup", "id,entryentity.costcenter costcenter",
                new QFilter[]{new QFilter("id", "=", groupId)})) {
            long id = r.getLong("costcenter");
            if (id != 0L && !ids.contains(id)) ids.add(id);
        }
        return ids;
    }
}
