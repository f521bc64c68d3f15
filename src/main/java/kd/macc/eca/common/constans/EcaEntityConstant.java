/*
 * String keys naming entities and reports, such as work-hour rate records and their fee table,
 * projects, initialisation, cost carry bills, cost objects and cost collection summary and detail
 * reports, for use wherever an entity is referenced by name.
 */
package kd.macc.eca.common.constans;

public class EcaEntityConstant {

    /**
     * 工时单位费率
     */
    public static final String ENTITY_ECA_WORKHOURSRATE = "eca_workhoursrate";

    /**
     * 工时单位费率表
     */
    public static final String ENTITY_ECA_WORKHOURSFEE  = "eca_workhoursfee";

    /*
    项目
     */
    public static final String ENTITY_PMPD_PROJECT  = "pmpd_project";
    /**
     * Initialisation entity key; the initialisation check in InitHelper queries sca_startstdcost
     * rather than this key.
     */
    public static final String ENTITY_ECA_INIT = "eca_init";

    public static final String ENTITY_ECA_COSTCARRYBILL = "eca_costcarrybill";

    /**
     * 成本对象管理基础实体
     */
    public static final String ENTITY_CAD_COSTOBJECTF7 = "cad_costobjectf7";

    /**
     * 成本归集汇总数据/eca_costsumrpt
     */
    public static final String ENTITY_ECA_COSTSUMRPT = "eca_costsumrpt";

    /**
     * eca_costdetailitemrpt	成本归集明细数据
     */
    public static final String ENTITY_ECA_COSTDETAILITEMRPT = "eca_costdetailitemrpt";

}
