// Stand-in for the cost accounting module's CommonCollConfigService: collection schemes from cad_collconfig
// {org: bos_org, appnum: text, billentity: text (the collected bill, e.g. "eca_workhoursfee"), costcalcdimension?: cad_costcalcdimension
// (empty = any), costcenter?: bos_costcenter (empty = any), enable: boolean}.
package kd.macc.cad.business.config.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonCollConfigService {
    /** Enabled schemes of the org and app for the bill entity that fit the cost center (null: any) and one of the calculation dimensions (empty: any). */
    public static List<DynamicObject> getCollConfigs(Long orgId, Long costCenterId, Collection<Long> calDimensionIds, String billEntity, String appNum) {
        List<DynamicObject> result = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billentity", "=", billEntity));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (appNum != null && !appNum.trim().isEmpty()) filters.add(new QFilter("appnum", "=", appNum));
        for (DynamicObject r : QueryServiceHelper.query("cad_collconfig", "id,number,name,org,appnum,billentity,costcalcdimension,costcenter",
                filters.toArray(new QFilter[0]), "number asc")) {
            long dim = r.getLong("costcalcdimension"), cc = r.getLong("costcenter");
            if (dim != 0L && calDimensionIds != null && !calDimensionIds.isEmpty() && !calDimensionIds.contains(dim)) continue;
            if (cc != 0L && costCenterId != null && costCenterId != 0L && cc != costCenterId) continue;
            result.add(r);
        }
        return result;
    }
}
