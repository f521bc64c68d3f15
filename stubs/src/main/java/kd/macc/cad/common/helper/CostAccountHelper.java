// Stand-in for the cost accounting module's CostAccountHelper: the default cost account of an accounting org.
// Reads sca_startstdcost (through StartCostHelper) and cal_bd_costaccount {calorg, enable, ismainaccount, number}.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountHelper {

    /** The org's enabled cost account started for the app: main account first, then by number; 0 if none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        return preferred(orgId, StartCostHelper.orgAccountIds(orgId, appId, false));
    }

    static Long preferred(Long orgId, List<Long> ids) {
        if (orgId == null || ids.isEmpty()) return 0L;
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costaccount", "id",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("calorg", "=", orgId), new QFilter("enable", "=", Boolean.TRUE)},
                "ismainaccount desc,number asc");
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }
}
