/*
 * Checks the cover import of work-hours fee bills from the fee bill list. With the org and cost
 * book filters set, the import needs a cost object rule, a collection config and a current period.
 * It then builds fee bills from audited rates and offers to open the collection report. Each
 * missing prerequisite stops the import with its own tip and adds no bill.
 */
package kd.macc.eca.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

class WorkHoursFeeServiceTest {

    /**
     * Sets org 100 and cost book 1, searching after each, before the sysimportcover item runs the
     * import.
     */
    private static ListView importFees() {
        ListView list = Host.openList("eca_workhoursfee");
        Host.setFilterValue(list, "org.id", 100);
        Host.search(list);
        Host.setFilterValue(list, "costaccount.id", 1);
        Host.search(list);
        Host.itemClick(list, "sysimportcover");
        return list;
    }

    @Test
    void importStopsWithoutRuleConfigOrPeriodElseMakesFeeBillsFromAuditedRatesAndOpensTheReport() {
        String[][] cases = {{"cad_costobjectrule", "没有可用的成本核算对象规则。"}, {"cad_collconfig", "没有可用的工时费用归集方案。"},
                {"cal_sysctrlentity", "成本账簿没有可用的当前期间。"}};
        // Each case removes one prerequisite row or clears the book's current period, then expects
        // its tip, no confirm box and only the one sample fee bill.
        for (String[] c : cases) {
            Store.load("stubs/data/sample.json");
            if (c[0].startsWith("cal")) {
                Store.find(c[0], 1L).getDynamicObjectCollection("entry").get(0).set("currentperiod", null);
            } else {
                Store.remove(c[0], 1L);
            }
            ListView list = importFees();
            assertEquals(c[1], list.getTips().get(0));
            assertTrue(list.getConfirmMessages().isEmpty());
            assertEquals(1, Store.rows("eca_workhoursfee").size());
        }
        Store.load("stubs/data/sample.json");
        // a closed history copy of rate 501 gives no fee bill of its own
        Store.loadJson("{eca_workhoursrate:[{id:502,billno:'WR-00101000000',billstatus:'C',sourceid:501,org:{ref:'bos_org',id:100},"
                + "costaccount:{ref:'cal_bd_costaccount',id:1},costcenter:{ref:'bos_costcenter',id:11},effectdate:'2026-01-01',expdate:'2026-12-10'}]}");
        ListView list = importFees();
        // Exactly one fee bill is made, from rate 501.
        assertEquals("引入成功，共生成1张工时费用单，是否查看归集报告？", list.getConfirmMessages().get(0));
        Host.answerConfirm(list, MessageBoxResult.Yes);
        BillShowParameter report = (BillShowParameter) list.getLastShownForm();
        assertEquals("cad_colreport", report.getFormId());
        // The report id arrives as a string custom parameter.
        DynamicObject col = Store.find("cad_colreport", Long.valueOf((String) report.getCustomParam("id")));
        assertEquals(1, col.getInt("billcount"));
        List<DynamicObject> rows = Host.search(list);
        assertEquals(2, rows.size());
        DynamicObject fee = rows.get(1);
        // The new fee bill takes the current period 202612, the rate's cost center 11 and an
        // amount of 60.
        assertEquals(202612L, fee.getLong("period.id"));
        assertEquals(11L, fee.getLong("costcenter.id"));
        assertEquals(60, fee.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount").intValue());
        // a second import covers the first; an audited fee bill is kept and none is made beside it
        importFees();
        // The cover import replaces its unaudited bill, so the count stays at 2.
        assertEquals(2, Store.rows("eca_workhoursfee").size());
        Store.rows("eca_workhoursfee").get(1).set("billstatus", "C");
        importFees();
        assertEquals("C", Store.rows("eca_workhoursfee").get(1).getString("billstatus"));
        assertEquals(2, Store.rows("eca_workhoursfee").size());
    }
}
