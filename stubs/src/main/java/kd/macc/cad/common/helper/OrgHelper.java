// Stand-in for the cost accounting module's OrgHelper: accounting orgs (bos_org isaccounting) the current user holds permission on
// (perm_userorg, see PermissionServiceHelper); multi-factory flag from cad_sysparam {actorg, enablemultifactory: boolean}.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {
    /** Accounting orgs on which the current user may use the entity, by org number. */
    public static List<Long> getCurrAccountOrg(String entityId, String appId) {
        List<Long> perm = PermissionServiceHelper.permOrgIds(RequestContext.get().getCurrUserId(), entityId, null);
        List<Long> result = new ArrayList<>();
        for (Long id : OrgUnitServiceHelper.getAllOrg("10")) if (perm.contains(id)) result.add(id);
        return result;
    }

    public static List<Long> getHasPermAccountOrgIds(String entityId, String appNum) {
        return getCurrAccountOrg(entityId, appNum);
    }

    /** The same orgs as combo items: caption the org name, value the id. */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId) {
        List<ComboItem> items = new ArrayList<>();
        List<Long> ids = getCurrAccountOrg(entityId, appId);
        if (ids.isEmpty()) return items;
        for (DynamicObject r : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", ids)}, "number asc")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(r.getString("name")));
            item.setValue(r.getString("id"));
            items.add(item);
        }
        return items;
    }

    /** Whether the accounting org's cost parameters enable several factories. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        return orgId != null && QueryServiceHelper.exists("cad_sysparam",
                new QFilter[]{new QFilter("actorg", "=", orgId), new QFilter("enablemultifactory", "=", Boolean.TRUE)});
    }
}
