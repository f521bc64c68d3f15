// Stand-in for the cost accounting module's CostObjectHelper: cost object rules of an org from cad_costobjectrule
// {org: bos_org, costcenter?: bos_costcenter (empty = every cost center of the org), costcalcdimension: cad_costcalcdimension, enable: boolean}.
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostObjectHelper {
    /**
     * Enabled rules of the org that apply to the cost centers (a rule without cost center applies to all; no cost centers given: every rule),
     * keyed "ruleId@costcenterId"; each value holds id, number, name, costcalcdimension (id) and costcenter as text ("0" for all).
     */
    public static Map<String, DynamicObject> getCostObjectRulesMap(Long orgId, List<Long> costCenterIds) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("cad_costobjectrule", "id,number,name,org,costcenter,costcalcdimension",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)}, "number asc")) {
            long cc = r.getLong("costcenter");
            if (cc != 0L && costCenterIds != null && !costCenterIds.isEmpty() && !costCenterIds.contains(cc)) continue;
            r.set("costcenter", String.valueOf(cc));
            result.put(r.getLong("id") + "@" + cc, r);
        }
        return result;
    }
}
