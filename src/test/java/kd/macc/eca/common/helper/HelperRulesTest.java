package kd.macc.eca.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;

class HelperRulesTest {

    @BeforeEach
    void data() {
        Store.clear();
        Store.loadJson("{sca_startstdcost:[{id:1,org:{ref:'bos_org',id:100},appnum:'eca',entryentity:["
                + "{costaccount:{ref:'cal_bd_costaccount',id:7},isenabled:true,isinit:false},"
                + "{costaccount:{ref:'cal_bd_costaccount',id:8},isenabled:true,isinit:true}]}],"
                + "cad_sysparam:[{id:1,actorg:{ref:'bos_org',id:100},tab:'settingtabpage',appnum:'eca',"
                + "hourexpense:',TRADE,role,',effectcontrol:'eca_workhoursrate'},"
                + "{id:2,actorg:{ref:'bos_org',id:101},tab:'settingtabpage',appnum:'eca',hourexpense:'TRADE,RESOURCE'}]}");
    }

    @Test
    void initIsReadFromTheSameEntryRowAsTheCostAccount() {
        assertTrue(InitHelper.isInit(100L, 8L));
        // account 7 has an entry, but not an initialised one
        assertFalse(InitHelper.isInit(100L, 7L));
        assertFalse(InitHelper.isInit(101L, 8L));
    }

    @Test
    void hourExpenseFlagsNeedTheValueWrappedInCommas() {
        Map<String, Boolean> flags = SysParamHelper.getHourExpense(100L);
        assertTrue(flags.get("TRADE"));
        assertFalse(flags.get("ROLE"));
        assertEquals(Boolean.FALSE, SysParamHelper.getHourExpense(101L).get("TRADE"));
        assertTrue(SysParamHelper.getHourExpense(102L).isEmpty());
        assertEquals(2, SysParamHelper.getHourExpenseDimenSion(100L).size());
    }

    @Test
    void effectControlIsReadFromTheOrgParameter() {
        assertTrue(SysParamHelper.getEnableEffectByOrg(100L, "eca_workhoursrate"));
        assertFalse(SysParamHelper.getEnableEffectByOrg(101L, "eca_workhoursrate"));
        assertFalse(SysParamHelper.getEnableEffectByOrg(null, "eca_workhoursrate"));
    }
}
