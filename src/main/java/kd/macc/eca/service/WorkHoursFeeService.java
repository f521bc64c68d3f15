/*
 * Imports work hours fees for one org, cost account and period: for each cost center given it
 * loads the rates with bill status C whose dates touch the period, turns each into a new fee bill
 * with status A and saves them in one batch. A fee bill is matched to an earlier import by org,
 * cost account, period and a bill number built from the rate's number and the period's number; a
 * match with status C is left alone, any other is deleted and rebuilt. When at least one bill is
 * made, a collection report recording the count is saved and its id returned in the response map;
 * otherwise only a warning goes back.
 */
package kd.macc.eca.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.MsgUtils;

/**
 * 工时费用引入服务：按生效的工时费率生成当期工时费用单，并记录归集报告
 */
public class WorkHoursFeeService {
    /** Every field of the rate that the import reads. */
    private static final String RATE_FIELDS = "id,billno,org,costaccount,costcenter,currency,trade,role,resource,"
            + "entryentity.entrysubelement,entryentity.amount";

    /**
     * Returns the map the caller shows: a warning when nothing was made, or type confirm with a
     * message and colReportId.
     */
    public Map<String, String> importWorkHoursFee(Long orgId, Long costAccountId, Long periodId, List<Long> costCenterIds,
                                                  String appNum, String progressId) {
        Map<String, String> responseInfo = new HashMap<>(4);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        // The period's dates come back keyed begindate and enddate.
        Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(periodId));
        // 与费率列表的期间过滤相同：生效日期、失效日期与期间相交，或两者皆空
        QFilter dateQFilter = new QFilter("effectdate", "<=", dateByPeriod.get("enddate"))
                .and(new QFilter("expdate", ">=", dateByPeriod.get("begindate")));
        // The second branch takes rates whose effect and expiry dates are both empty; for a period
        // of 1 to 31 October a rate of 15 to 20 October matches by the first branch, one starting
        // 1 November does not.
        QFilter nullDateQFilter = new QFilter("effectdate", "is null", null).and(new QFilter("expdate", "is null", null));
        QFilter effectDateQf = dateQFilter.or(nullDateQFilter);

        List<DynamicObject> feeBills = new ArrayList<>(16);
        for (Long costCenterId : costCenterIds) {
            // a closed history copy (sourceid set) is no rate of its own
            QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
                    new QFilter("costcenter", "=", costCenterId), new QFilter("billstatus", "=", "C"),
                    new QFilter("sourceid", "=", 0L), effectDateQf};
            // Each rate is loaded with the header and entry fields the fee bill copies.
            for (DynamicObject rate : BusinessDataServiceHelper.load("eca_workhoursrate", RATE_FIELDS, filters)) {
                // import with cover: an earlier import's fee bill of this period is replaced, unless it is audited
                QFilter sameFee = new QFilter("org", "=", orgId).and("costaccount", "=", costAccountId)
                        .and("period", "=", periodId).and("billno", "=", feeBillNo(rate, period));
                // Checking for a status C bill first keeps it from being deleted below; with none,
                // the delete clears any earlier bill of the same number, so a rerun replaces it
                // rather than adding a second.
                if (QueryServiceHelper.exists("eca_workhoursfee", new QFilter[]{sameFee, new QFilter("billstatus", "=", "C")})) {
                    continue;
                }
                DeleteServiceHelper.delete("eca_workhoursfee", new QFilter[]{sameFee});
                feeBills.add(createFeeBill(rate, period));
            }
        }
        // Nothing is saved and no report is written when no rate produced a bill.
        if (feeBills.isEmpty()) {
            MsgUtils.putMsg2Map("warning", ResManager.loadKDString("当前期间没有可引入的工时费率。", "WorkHoursFeeService_0", "macc-eca"), responseInfo);
            return responseInfo;
        }
        // All new fee bills go in one save call.
        SaveServiceHelper.save(feeBills.toArray(new DynamicObject[0]));

        DynamicObject colReport = BusinessDataServiceHelper.newDynamicObject("cad_colreport");
        colReport.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
        colReport.set("costaccount", BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount"));
        colReport.set("period", period);
        colReport.set("colobj", CollectObjectEnum.WORKHOURS_FEE.getObj());
        colReport.set("appnum", appNum);
        // The count covers only bills made in this run, not rates skipped because a status C bill
        // existed.
        colReport.set("billcount", feeBills.size());
        colReport.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{colReport});

        responseInfo.put("type", "confirm");
        responseInfo.put("msg", String.format(ResManager.loadKDString("引入成功，共生成%s张工时费用单，是否查看归集报告？", "WorkHoursFeeService_1", "macc-eca"), feeBills.size()));
        // The report's key is read after its save so the caller can open the report.
        responseInfo.put("colReportId", colReport.getPkValue().toString());
        return responseInfo;
    }

    /**
     * Copies the rate's header references and each entry's sub-element and amount into a new fee
     * bill stamped with the current time; entry rows keep the rate's order.
     */
    private DynamicObject createFeeBill(DynamicObject rate, DynamicObject period) {
        DynamicObject fee = BusinessDataServiceHelper.newDynamicObject("eca_workhoursfee");
        for (String field : new String[]{"org", "costaccount", "costcenter", "currency", "trade", "role", "resource"}) {
            fee.set(field, rate.get(field));
        }
        fee.set("billno", feeBillNo(rate, period));
        fee.set("period", period);
        fee.set("bizdate", new Date());
        fee.set("bookdate", new Date());
        fee.set("createtime", new Date());
        fee.set("billstatus", "A");
        DynamicObjectCollection entries = fee.getDynamicObjectCollection("entryentity");
        for (DynamicObject rateEntry : rate.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = entries.addNew();
            entry.set("subelement", rateEntry.get("entrysubelement"));
            entry.set("amount", rateEntry.getBigDecimal("amount"));
        }
        return fee;
    }

    /**
     * Number shared by a rate and its fee bill for one period: rate R-01 and period number 2026-12
     * give R-01-2026-12, which the import uses to find an earlier import's bill.
     */
    private static String feeBillNo(DynamicObject rate, DynamicObject period) {
        return rate.getString("billno") + "-" + period.getString("number");
    }
}
