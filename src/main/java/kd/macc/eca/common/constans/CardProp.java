/*
 * Field-name constants for transaction card records: service run and number, material count and
 * amount, and work count and amount, added to the inherited base bill properties.
 */
package kd.macc.eca.common.constans;

import kd.macc.cad.common.constants.BaseBillProp;

/**
 * @Description 交易卡片属性常量
 *
 */
public class CardProp extends BaseBillProp {

    public static final String SERVICERUN = "servicerun";
    public static final String SERVICENUM = "servicenum";
    public static final String MATCOUNT = "matcount";
    public static final String MATAMOUNT = "matamount";
    public static final String WORKCOUNT = "workcount";
    public static final String WORKAMOUNT = "workamount";
}
