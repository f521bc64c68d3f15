// Stand-in for the host's OrgUnitServiceHelper: answers from bos_org rows {number, name, isaccounting: boolean (function "10"),
// isproduction: boolean (function "05"), parent: bos_org}.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The bos_org boolean field that marks an org function, or null for a function the store does not record. */
    public static String functionField(String function) {
        if ("10".equals(function)) return "isaccounting";
        if ("05".equals(function)) return "isproduction";
        return null;
    }

    public static boolean checkOrgFunction(Long orgId, String function) {
        return orgId != null && !filterOrgDuty(java.util.Collections.singletonList(orgId), function).isEmpty();
    }

    /** The given orgs that have the function, in the given order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) return result;
        List<Long> all = getAllOrg(function);
        for (Long id : orgIds) if (id != null && all.contains(id) && !result.contains(id)) result.add(id);
        return result;
    }

    /** Every org with the function, by number. */
    public static List<Long> getAllOrg(String function) {
        List<Long> result = new ArrayList<>();
        String field = functionField(function);
        if (field == null) return result;
        for (DynamicObject r : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter(field, "=", Boolean.TRUE)}, "number asc")) {
            result.add(r.getLong("id"));
        }
        return result;
    }
}
