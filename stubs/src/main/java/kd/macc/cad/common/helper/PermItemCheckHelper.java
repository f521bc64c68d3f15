// Stand-in for the cost accounting module's permission item check: the current user's permission item on an entity and org.
package kd.macc.cad.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermItemCheckHelper {
    public static boolean isPerm(String entityNum, String permItemId, String appId, Long orgId) {
        if (orgId == null) {
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId) == 1;
    }
}
