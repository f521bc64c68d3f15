/*
 * Three work-hour expense dimensions, each holding an upper-case string value, with a reverse
 * lookup from that string.
 */
package kd.macc.eca.common.enums;

import kd.bos.exception.KDBizException;

/**
 * @desc 工时费用维度枚举
 *
 */
public enum HourExpenseEnum {
    TRADE("TRADE"),
    ROLE("ROLE"),
    RESOURCE("RESOURCE"),
    ;
    private String value;

    HourExpenseEnum(String value) {
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Matches by exact, case-sensitive equality; any other value, null included, raises
     * KDBizException rather than returning null.
     */
    public static HourExpenseEnum getEnumByValue(String value){
        for(HourExpenseEnum hourExpense:HourExpenseEnum.values()){
            if(hourExpense.getValue().equals(value)){
                return hourExpense;
            }
        }
        throw new KDBizException("get hour expnese enum property error: "+value);
    }
}
