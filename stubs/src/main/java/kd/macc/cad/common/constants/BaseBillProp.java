// Stand-in for the cost accounting module's BaseBillProp: field keys common to its bills.
package kd.macc.cad.common.constants;

public class BaseBillProp {
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String ORG = "org";
    public static final String COSTACCOUNT = "costaccount";
    public static final String COSTCENTER = "costcenter";
    public static final String CURRENCY = "currency";
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";
    public static final String AUDITOR = "auditor";
    public static final String AUDITDATE = "auditdate";
    public static final String APPNUM = "appnum";
    public static final String ENTRYENTITY = "entryentity";
}
