// Stand-in for the cost accounting module's PeriodHelper: current/next/previous period of a cost account from the store.
// Reads cal_sysctrlentity entry.{costaccount,currentperiod,isenabled,calpolicy.periodtype}, cal_bd_costaccount calpolicy.periodtype,
// bd_period {number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod}, bd_periodtype, and the bill's costaccount/period/billno.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {
    static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod";

    /** The bd_period row that the cost account's enabled cal_sysctrlentity entry names as current, or null. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) return null;
        for (DynamicObject r : sysCtrl(costAccountId)) {
            if (r.getBoolean("isenabled") && r.getLong("currentperiod") != 0L) return period(r.getLong("currentperiod"));
        }
        return null;
    }

    /** The period type of the cost account (its bd_periodtype row, or a row holding only the id), or null. */
    public static DynamicObject getCurrentPeriodType(Long costAccountId) {
        long typeId = periodTypeId(costAccountId);
        if (typeId == 0L) return null;
        DynamicObject type = QueryServiceHelper.queryOne("bd_periodtype", "id,number,name", new QFilter[]{new QFilter("id", "=", typeId)});
        if (type == null) {
            type = new DynamicObject("bd_periodtype");
            type.set("id", typeId);
        }
        return type;
    }

    public static DynamicObject getNextPeriod(Object periodId) {
        return neighbour(periodId, 1);
    }

    public static DynamicObject getPreviousPeriod(Object periodId) {
        return neighbour(periodId, -1);
    }

    /** "begindate": the earliest begin date and "enddate": the latest end date (to the end of that day) of the periods. */
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        Map<String, Date> result = new HashMap<>(2);
        Date begin = null, end = null;
        for (DynamicObject p : QueryServiceHelper.query("bd_period", PERIOD_FIELDS, new QFilter[]{new QFilter("id", "in", periodIds)})) {
            Date b = p.getDate("begindate"), e = p.getDate("enddate");
            if (b != null && (begin == null || b.before(begin))) begin = b;
            if (e != null && (end == null || e.after(end))) end = e;
        }
        if (end != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(end);
            if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) {
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                end = c.getTime();
            }
        }
        result.put("begindate", begin);
        result.put("enddate", end);
        return result;
    }

    /**
     * Voucher deletion check: a bill whose period is not the current period of its cost account gets a message
     * (bill id to message); an empty map lets every deletion pass.
     */
    public static Map<Long, String> voucherInCurrentPeriod(String billEntityNumber, Map<Long, Long> billToVchId) {
        Map<Long, String> errors = new LinkedHashMap<>();
        if (billToVchId == null || billToVchId.isEmpty()) return errors;
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntityNumber, "id,billno,costaccount,period",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(billToVchId.keySet()))});
        for (DynamicObject bill : bills) {
            DynamicObject cur = getCurrentPeriod(bill.getLong("costaccount"));
            if (cur == null) {
                errors.put(bill.getLong("id"), String.format("单据“%s”的成本账簿没有当前期间，不能删除凭证。", bill.getString("billno")));
            } else if (cur.getLong("id") != bill.getLong("period")) {
                errors.put(bill.getLong("id"), String.format("单据“%s”的期间不是成本账簿的当前期间“%s”，不能删除凭证。", bill.getString("billno"), cur.getString("name")));
            }
        }
        return errors;
    }

    static DynamicObjectCollection sysCtrl(long costAccountId) {
        return QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.costaccount costaccount,entry.currentperiod currentperiod,entry.startperiod startperiod,entry.isenabled isenabled,entry.calpolicy.periodtype periodtype",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
    }

    /** Period type of a cost account: its cal_sysctrlentity entry's policy, else the account's own policy, else its current period's type. */
    static long periodTypeId(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) return 0L;
        DynamicObjectCollection rows = sysCtrl(costAccountId);
        for (DynamicObject r : rows) {
            if (r.getLong("costaccount") == costAccountId && r.getLong("periodtype") != 0L) return r.getLong("periodtype");
        }
        DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calpolicy.periodtype periodtype", new QFilter[]{new QFilter("id", "=", costAccountId)});
        if (acct != null && acct.getLong("periodtype") != 0L) return acct.getLong("periodtype");
        for (DynamicObject r : rows) {
            DynamicObject p = r.getLong("costaccount") == costAccountId ? period(r.getLong("currentperiod")) : null;
            if (p != null && p.getLong("periodtype") != 0L) return p.getLong("periodtype");
        }
        return 0L;
    }

    static DynamicObject period(long id) {
        return id == 0L ? null : QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }

    /** The period `step` places away in the begin-date order of the periods of the same type (adjustment periods skipped). */
    private static DynamicObject neighbour(Object periodId, int step) {
        if (periodId == null) return null;
        DynamicObject p = period(DynamicObject.toLong(periodId));
        if (p == null) return null;
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("bd_period", PERIOD_FIELDS, new QFilter[]{new QFilter("periodtype", "=", p.getLong("periodtype"))})) {
            if (!r.getBoolean("isadjustperiod") || r.getLong("id") == p.getLong("id")) list.add(r);
        }
        list.sort(Comparator.comparing((DynamicObject r) -> r.getDate("begindate"), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(r -> r.getLong("periodyear") * 1000L + r.getLong("periodnumber"))
                .thenComparing(r -> r.getString("number"), Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getLong("id") == p.getLong("id")) {
                int j = i + step;
                return j >= 0 && j < list.size() ? list.get(j) : null;
            }
        }
        return null;
    }
}
