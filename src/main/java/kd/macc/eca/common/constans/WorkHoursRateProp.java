/*
 * Field-name constants for work-hour rate records: amount, effective and expiry dates, period,
 * bill status, and the trade, role and resource dimensions.
 */
package kd.macc.eca.common.constans;

import kd.macc.cad.common.constants.BaseBillProp;

/**
 * @Description 工时费率对象属性常量
 */
public class WorkHoursRateProp extends BaseBillProp {

    public static final String AMOUNT = "amount";
    public static final String EFFECTDATE = "effectdate";
    public static final String EXPDATE = "expdate";
    public static final String PERIOD = "period";
    public static final String TRADE = "trade";
    public static final String ROLE = "role";
    public static final String RESOURCE = "resource";
    public static final String BILLSTATUS = "billstatus";
    /**
     * The constant is named AUDITTIME but maps to the stored key auditdate.
     */
    public static final String AUDITTIME = "auditdate";

}
