/*
 * Two lookups about an organisation's cost accounting setup: whether an initialisation record
 * exists for an org and cost account, and which enabled cost account the org should use.
 */
package kd.macc.eca.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class InitHelper {

    /**
     * 判断当前业务组织是否初期化
     */
    public static Boolean isInit(Long orgId, Long costAccountId){
        // 查询有效的初期化记录
        QFilter[] filters = {new QFilter("org", "=", orgId),
                new QFilter("appnum", "=", "eca"),
                new QFilter("entryentity.costaccount", "=", costAccountId),
                new QFilter("entryentity.isinit", "=", Boolean.TRUE)
        };
        // True when at least one record matches all four filters, that is, an entry for this cost
        // account marked as initialised under the eca app.
        return QueryServiceHelper.exists("sca_startstdcost", filters);
    }

    /**
     * 获取业务组织已启用的成本账簿，优先取主账簿，无则返回0
     *
     */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        // A null or empty org or app id short-circuits to 0, the same value returned when no
        // account matches.
        if(CadEmptyUtils.isEmpty(orgId)||CadEmptyUtils.isEmpty(appId)) {
            return 0L;
        }

        QFilter filter = new QFilter("calorg", "=", orgId);


        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);

        if (!CadEmptyUtils.isEmpty(orgId)) {
            filter.and(StartCostHelper.getEnableQfilterByOrg(orgId, null, appId));
        }

        // Sorting main accounts first and then by number makes the first row the main account when
        // one qualifies, otherwise the lowest-numbered account.
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[] {filter},
            "ismainaccount desc,number asc");
        return CollectionUtils.isEmpty(ccs) ? 0L : ccs.get(0).getLong("id");
    }

}
