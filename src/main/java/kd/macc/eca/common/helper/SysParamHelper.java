/*
 * Reads settings from the eca settings tab of the cad_sysparam record for an accounting org. Two
 * methods parse the comma-separated work-hour expense dimensions, one into a flag map and one into
 * a list, and a third checks whether the effect-control setting contains a given value. When no
 * parameter record exists, each returns an empty result or false.
 */
package kd.macc.eca.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.enums.HourExpenseEnum;

/**
 * @Description 系统参数帮助类
 *
 */
public class SysParamHelper {
    private static final Log logger = LogFactory.getLog(SysParamHelper.class);

    /**
     * Maps each dimension name to a flag; the map is empty when the org has no parameter record.
     */
    public static Map<String, Boolean> getHourExpense(Long orgId) {
        Map<String, Boolean> result = new HashMap<>(3);
        QFilter[] filters = {new QFilter("actorg", "=", orgId),
                new QFilter("tab", "=", "settingtabpage"),
                new QFilter("appnum", "=", "eca")
        };
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "hourexpense", filters);
        if(sysParam == null){
            return result;
        }
        String hourExpense = sysParam.getString("hourexpense");

        logger.info("工时费用维度：{}", hourExpense);

        String[] expenses = hourExpense.split(",");
        for (String expense : expenses) {
            // Keys are upper-cased and then trimmed, so " trade" becomes TRADE.
            result.put(expense.toUpperCase().trim(), Boolean.TRUE);
        }
        // These three puts replace whatever the loop stored for the known dimensions: each is true
        // only when the raw string contains the value with a comma on both sides, e.g.
        // ",TRADE,ROLE," gives TRADE and ROLE true and RESOURCE false, while other keys from the
        // loop stay.
        result.put(HourExpenseEnum.TRADE.getValue(), hourExpense.contains("," + HourExpenseEnum.TRADE.getValue() + ","));
        result.put(HourExpenseEnum.ROLE.getValue(), hourExpense.contains("," + HourExpenseEnum.ROLE.getValue() + ","));
        result.put(HourExpenseEnum.RESOURCE.getValue(), hourExpense.contains("," + HourExpenseEnum.RESOURCE.getValue() + ","));

        return result;
    }

    public static List<String> getHourExpenseDimenSion(Long orgId) {
        List<String> result = new ArrayList<>();
        QFilter[] filters = {new QFilter("actorg", "=", orgId),
                new QFilter("tab", "=", "settingtabpage"),
                new QFilter("appnum", "=", "eca")
        };
        DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam", "hourexpense", filters);
        if(sysParam == null){
            return result;
        }
        String hourExpense = sysParam.getString("hourexpense");

        logger.info("工时费用维度：{}", hourExpense);

        // Empty pieces, such as the one produced by a leading comma, are skipped; the rest are
        // kept as stored, without changing case or trimming.
        String[] expenses = hourExpense.split(",");
        for (String expense : expenses) {
            if(!CadEmptyUtils.isEmpty(expense)) {
                result.add(expense);
            }
        }
        return result;
    }

    /**
     * 获取启用受控参数
     */
    public static Boolean getEnableEffectByOrg(Long orgId,String value) {
        // A null or empty org id, or a null value, gives false without querying.
        if(CadEmptyUtils.isEmpty(orgId) || value == null ){
            return false;
        }

        // 查询系统操作参数
        QFilter acctOrgFilter = new QFilter("actorg", "=",orgId);
        acctOrgFilter.and("tab","=","settingtabpage");
        acctOrgFilter.and("appnum","=","eca");

        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(
                "cad_sysparam", "id,actorg,effectcontrol", new QFilter[]{acctOrgFilter});
        if (null != sysParam) {
            String effectcontrol = sysParam.getString("effectcontrol");
            if(CadEmptyUtils.isEmpty(effectcontrol)){
                return false;
            }
            // A plain substring test, so the value matches wherever it appears in the stored
            // string, e.g. "A" matches "AB".
            return effectcontrol.contains(value);
        } else {
            return false;
        }
    }
}
