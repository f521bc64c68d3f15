// Stand-in for the cost accounting module's ImportServiceHelper: permitted orgs of the current user by org function, and the
// production orgs (bos_org isproduction, parent = the accounting org) under an accounting org; permissions from perm_userorg.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {
    /** Orgs of the org function/view type (e.g. "10" accounting) on which the current user holds any permission. */
    public static List<Long> getHasPermOrgIdsByOrgViewType(String viewType) {
        return OrgUnitServiceHelper.filterOrgDuty(PermissionServiceHelper.permOrgIds(RequestContext.get().getCurrUserId(), null, null), viewType);
    }

    /** Production orgs under the accounting org on which the current user may use the entity (a new, changeable list). */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
        List<Long> result = new ArrayList<>();
        if (accOrgId == null) return result;
        List<Long> perm = PermissionServiceHelper.permOrgIds(RequestContext.get().getCurrUserId(), entityId, null);
        for (DynamicObject r : QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("parent", "=", accOrgId), new QFilter("isproduction", "=", Boolean.TRUE)}, "number asc")) {
            if (perm.contains(r.getLong("id"))) result.add(r.getLong("id"));
        }
        return result;
    }
}
