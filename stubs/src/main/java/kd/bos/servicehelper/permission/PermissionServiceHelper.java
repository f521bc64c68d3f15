// Stand-in for the host's PermissionServiceHelper: answers from perm_userorg rows {user: bos_user, org: bos_org, entity?: text, permitem?: text}.
// A row gives the user permission on that org, for every entity or only `entity`, for every item or only `permitem` (e.g. "new", "4730fc9f000004ae").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static final String PERM_ENTITY = "perm_userorg";

    /** Orgs on which the user holds any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(permOrgIds(userId, null, null));
    }

    /** 1 when the user holds the entity's item on the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItem) {
        return permOrgIds(userId, entityNum, permItem).contains(orgId) ? 1 : 0;
    }

    /** Whether the user may create bills of the entity on some org. */
    public static boolean hasNewPermission(long userId, String appId, String entityNum) {
        return !permOrgIds(userId, entityNum, "new").isEmpty();
    }

    /** Distinct org ids of the user's rows that cover the entity and item (null: not checked). */
    public static List<Long> permOrgIds(long userId, String entityNum, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(PERM_ENTITY, "id,user,org,entity,permitem", new QFilter[]{new QFilter("user", "=", userId)})) {
            if (covers(r.getString("entity"), entityNum) && covers(r.getString("permitem"), permItem)) {
                long org = r.getLong("org");
                if (org != 0L && !ids.contains(org)) ids.add(org);
            }
        }
        return ids;
    }

    private static boolean covers(String granted, String asked) {
        return asked == null || granted == null || granted.trim().isEmpty() || granted.trim().equalsIgnoreCase(asked);
    }

    /** Stand-in for the host's HasPermOrgResult. */
    public static class HasPermOrgResult {
        private final List<Long> orgs;

        public HasPermOrgResult(List<Long> orgs) {
            this.orgs = orgs;
        }

        public List<Long> getHasPermOrgs() {
            return orgs;
        }
    }
}
