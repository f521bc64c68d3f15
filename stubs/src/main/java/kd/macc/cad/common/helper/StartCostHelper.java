// Stand-in for the cost accounting module's StartCostHelper: cost accounts started per org and app, from the store.
// Reads sca_startstdcost {org, appnum, entryentity.{costaccount, isenabled, isinit, calpolicy.periodtype}} (isinit true = initialisation ended),
// cal_bd_costaccount {calorg, enable, ismainaccount, number}; appId is the app number (empty: any app).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostHelper {

    /** Cost accounts (cal_bd_costaccount ids) enabled for the org and app. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        return getEnableQfilterByOrg(orgId, "id", appId);
    }

    /** Cost accounts enabled for any of the orgs (ids as numbers or numeric text). */
    public static QFilter getEnabledFilter(List<?> orgIds, String appNum) {
        List<Long> ids = new ArrayList<>();
        if (orgIds != null) {
            for (Object o : orgIds) {
                if (o != null && !o.toString().trim().isEmpty()) ids.add(DynamicObject.toLong(o));
            }
        }
        return new QFilter("id", "in", startedAccountIds(ids, appNum, false));
    }

    /** Cost accounts enabled for the org and app; idKey names the filtered property (null: "id"). */
    public static QFilter getEnableQfilterByOrg(Long orgId, String idKey, String appId) {
        return new QFilter(idKey == null ? "id" : idKey, "in", orgAccountIds(orgId, appId, false));
    }

    /** Cost accounts enabled for the org and app whose initialisation has ended. */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appId) {
        return new QFilter("id", "in", orgAccountIds(orgId, appId, true));
    }

    /** The preferred enabled cost account of the org whose initialisation has ended: main account first, then by number; null if none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        Long id = CostAccountHelper.preferred(orgId, orgAccountIds(orgId, appId, true));
        return id == 0L ? null : id;
    }

    /** bd_period filter: the periods of the period type that the org's start record (or else the account) gives the cost account. */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        long typeId = 0L;
        boolean started = false;
        for (DynamicObject r : startRows(Collections.singletonList(orgId), appId)) {
            if (r.getLong("costaccount") == DynamicObject.toLong(costAccountId) && r.getBoolean("isenabled")) {
                started = true;
                if (typeId == 0L) typeId = r.getLong("periodtype");
            }
        }
        if (started && typeId == 0L) typeId = PeriodHelper.periodTypeId(costAccountId);
        return typeId == 0L ? QFilter.of("1=0") : new QFilter("periodtype", "=", typeId);
    }

    /** Cost accounts enabled for the org and app (with endInit: only those whose initialisation has ended). */
    static List<Long> orgAccountIds(Long orgId, String appId, boolean endInit) {
        return startedAccountIds(Collections.singletonList(orgId), appId, endInit);
    }

    private static List<Long> startedAccountIds(Collection<Long> orgIds, String appId, boolean endInit) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject r : startRows(orgIds, appId)) {
            if (r.getBoolean("isenabled") && (!endInit || r.getBoolean("isinit")) && r.getLong("costaccount") != 0L) ids.add(r.getLong("costaccount"));
        }
        return new ArrayList<>(ids);
    }

    private static DynamicObjectCollection startRows(Collection<Long> orgIds, String appId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", new ArrayList<>(orgIds)));
        if (appId != null && !appId.trim().isEmpty()) filters.add(new QFilter("appnum", "=", appId));
        return QueryServiceHelper.query("sca_startstdcost",
                "id,org,appnum,entryentity.costaccount costaccount,entryentity.isenabled isenabled,entryentity.isinit isinit,entryentity.calpolicy.periodtype periodtype",
                filters.toArray(new QFilter[0]));
    }
}
