/*
 * Exercises the work-hours rate bill's save, audit, unaudit and delete operations, whose rules
 * turn on effect and expiry dates. Save refuses a bill that has expired, and a bill whose
 * dimensions match another bill that is in effect. Audit fills missing dates from the latest
 * matching audited bill. Unaudit splits off a closed history copy that carries the old dates, and
 * reopens the bill from the current time. Re-auditing an unchanged bill drops that copy and
 * restores the dates. The cost parameter row's hourexpense and effectcontrol values switch which
 * dimensions are required and whether delete is allowed.
 */
package kd.macc.eca.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class WorkHoursRateOperationsTest {
    static final String R = "eca_workhoursrate";

    @BeforeEach
    void data() {
        Store.load("stubs/data/sample.json");
    }

    /**
     * Passes org 100, cost book 1 and cost center 11 as string open parameters, the same values as
     * rate 501 (WR-001), so a save that also gives trade 41 collides with it.
     */
    static FormView newBill() {
        Map<String, Object> p = new HashMap<>();
        p.put("orgId", "100");
        p.put("costaccount", "1");
        p.put("costcenter", "11");
        return Host.openBill(R, null, p);
    }

    static String err(FormView v) {
        return String.join("\n", v.getErrors());
    }

    @Test
    void saveNeedsOrgAndTradeAndNamesTheBillInEffect() {
        // Opened with no parameters, the bill has no org and save stops at that check.
        FormView b = Host.openBill(R, null);
        Host.invokeOperation(b, "save");
        assertTrue(err(b).contains("请填写“核算组织”"));
        FormView v = newBill();
        Host.invokeOperation(v, "save");
        // The sample hourexpense setting ticks trade, so save demands one.
        assertTrue(err(v).contains("勾选了行业,请填写行业"));
        Host.setValue(v, "trade", 41L);
        Host.invokeOperation(v, "save");
        // With trade 41 every dimension matches WR-001 while it is in effect, so save names that
        // bill and stores nothing.
        assertTrue(err(v).contains("单据“WR-001”的数据已经生效"));
        assertEquals(1, Store.rows(R).size());
        // Cost center 12 makes a different combination, so a second row is stored.
        Host.setValue(v, "costcenter", 12L);
        assertTrue(Host.invokeOperation(v, "save").isSuccess());
        assertEquals(2, Store.rows(R).size());
    }

    @Test
    void expiredBillIsRefusedTickedRoleIsRequiredAndUntickedDimensionsMatchEmptyReferences() {
        // An expiry date in the past makes saving WR-001 itself fail as expired.
        Store.find(R, 501).set("expdate", Store.parseDate("2020-01-01"));
        FormView v = Host.openBill(R, 501);
        Host.invokeOperation(v, "save");
        assertTrue(err(v).contains("单据“WR-001”的数据已失效"));
        Store.find(R, 501).set("expdate", Store.parseDate("2999-12-31"));
        // With only ROLE ticked, the new bill must give a role.
        Store.find("cad_sysparam", 1).set("hourexpense", ",ROLE,");
        FormView n = newBill();
        Host.invokeOperation(n, "save");
        assertTrue(err(n).contains("请填写角色"));
        // With nothing ticked, WR-001 with its trade cleared still clashes with the new bill,
        // which has no trade either.
        Store.find("cad_sysparam", 1).set("hourexpense", "");
        Store.find(R, 501).set("trade", null);
        Host.invokeOperation(n, "save");
        assertTrue(err(n).contains("“WR-001”的数据已经生效"));
        // a bill without an effect date is not in effect
        Store.find(R, 501).set("effectdate", null);
        assertTrue(Host.invokeOperation(n, "save").isSuccess());
    }

    @Test
    void reauditOfAnUnchangedBillDropsItsCopyAndRestoresItsDates() throws Exception {
        FormView v = Host.openBill(R, 501);
        // Unaudit of the audited WR-001 adds a history copy, so the store now holds two rows.
        assertTrue(Host.invokeOperation(v, "unaudit").isSuccess());
        assertEquals(2, Store.rows(R).size());
        Thread.sleep(20);
        // Re-auditing without edits deletes the copy, restores the effect date 2026-01-01 that
        // unaudit had moved, and records auditor user 1 and an audit date.
        assertTrue(Host.invokeOperation(v, "audit").isSuccess());
        DynamicObject b = Store.find(R, 501);
        assertEquals(1, Store.rows(R).size());
        assertEquals(Store.parseDate("2026-01-01"), b.getDate("effectdate"));
        assertEquals("C", b.getString("billstatus"));
        assertEquals(1L, b.getLong("auditor"));
        assertNotNull(b.getDate("auditdate"));
        // audited together, a bill without a copy keeps its own effect date
        assertTrue(Host.invokeOperation(v, "unaudit").isSuccess());
        // WR-2 differs from WR-001 only in cost center 12 and has no history copy, so auditing
        // both from the list leaves its effect date 2026-11-01 untouched.
        Store.loadJson("{eca_workhoursrate:[{id:502,billno:'WR-2',billstatus:'A',org:{ref:'bos_org',id:100},costaccount:{ref:'cal_bd_costaccount',id:1},"
                + "costcenter:{ref:'bos_costcenter',id:12},trade:{ref:'bd_industry',id:41},effectdate:'2026-11-01',expdate:'2999-12-31'}]}");
        ListView l = Host.openList(R);
        Host.selectRows(l, 501L, 502L);
        assertTrue(Host.invokeOperation(l, "audit").isSuccess());
        assertEquals(Store.parseDate("2026-11-01"), Store.find(R, 502).getDate("effectdate"));
    }

    @Test
    void reauditOfAChangedBillKeepsItsCopysEntries() throws Exception {
        FormView v = Host.openBill(R, 501);
        assertTrue(Host.invokeOperation(v, "unaudit").isSuccess());
        Thread.sleep(20);
        // Changing the stdrate of entry 0 to 80 marks the bill as changed, so the re-audit keeps
        // the history copy.
        Host.setValue(v, "stdrate", new BigDecimal("80"), 0);
        assertTrue(Host.invokeOperation(v, "save").isSuccess());
        assertTrue(Host.invokeOperation(v, "audit").isSuccess());
        // The copy is the second stored row and still holds sub-element 31 at the old rate of 60,
        // not 80.
        DynamicObject copy = Store.rows(R).get(1).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("31 60", copy.getLong("entrysubelement") + " " + copy.getBigDecimal("stdrate").stripTrailingZeros().toPlainString());
    }

    @Test
    void auditFillsMissingDatesFromTheLatestMatchingAuditedBill() {
        // WR-001 now expires on 2020-06-30.
        Store.find(R, 501).set("expdate", Store.parseDate("2020-06-30"));
        // WR-2 matches WR-001's org, cost book, cost center and trade but has no dates of its own.
        Store.loadJson("{eca_workhoursrate:[{id:502,billno:'WR-2',billstatus:'A',org:{ref:'bos_org',id:100},"
                + "costaccount:{ref:'cal_bd_costaccount',id:1},costcenter:{ref:'bos_costcenter',id:11},trade:{ref:'bd_industry',id:41},"
                + "entryentity:[{entrysubelement:{ref:'cad_costsubelement',id:31},stdrate:60,amount:60}]}]}");
        assertTrue(Host.invokeOperation(Host.openBill(R, 502), "audit").isSuccess());
        DynamicObject b = Store.find(R, 502);
        // Audit takes WR-001's expiry of 2020-06-30 as WR-2's effect date and sets the expiry to
        // 2999-12-31.
        assertEquals(Store.parseDate("2020-06-30"), b.getDate("effectdate"));
        assertEquals(Store.parseDate("2999-12-31"), b.getDate("expdate"));
    }

    @Test
    void unauditKeepsAClosedHistoryCopyAndReopensTheBillFromNow() {
        DynamicObject s = Store.find(R, 501);
        // An expired WR-001 audited by user 1 is refused by unaudit with the expired message.
        s.set("expdate", Store.parseDate("2020-01-01"));
        s.set("auditor", Store.find("bos_user", 1));
        FormView v = Host.openBill(R, 501);
        Host.invokeOperation(v, "unaudit");
        assertTrue(err(v).contains("编号 WR-001 的数据已经失效"));
        // Taken before the successful unaudit, t is a lower bound for the reopened bill's effect
        // date.
        Date t = new Date();
        Host.setValue(v, "expdate", Store.parseDate("2999-12-31"));
        assertTrue(Host.invokeOperation(v, "unaudit").isSuccess());
        // c is the history copy, the second stored row.
        DynamicObject b = Store.find(R, 501), c = Store.rows(R).get(1);
        assertEquals("A", b.getString("billstatus"));
        assertNull(b.get("auditor"));
        assertFalse(b.getDate("effectdate").before(t));
        // The copy's number is WR-001 followed by eight digits, and its sourceid points back to
        // bill 501.
        assertTrue(c.getString("billno").matches("WR-001\\d{8}"));
        assertEquals("C", c.getString("billstatus"));
        assertEquals(501L, c.getLong("sourceid"));
        // The copy closes exactly where the reopened bill starts, and keeps the old effect date
        // 2026-01-01 and the single entry.
        assertEquals(b.getDate("effectdate"), c.getDate("expdate"));
        assertEquals(Store.parseDate("2026-01-01"), c.getDate("effectdate"));
        assertEquals(1, c.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void deleteIsRefusedUnderEffectControl() {
        FormView v = Host.openBill(R, 501);
        Host.invokeOperation(v, "delete");
        assertTrue(err(v).contains("单据已打开有效期控制，不能删除"));
        assertNotNull(Store.find(R, 501));
        // An effectcontrol of a single space counts as switched off, so delete then goes through.
        Store.find("cad_sysparam", 1).set("effectcontrol", " ");
        assertTrue(Host.invokeOperation(Host.openBill(R, 501), "delete").isSuccess());
        assertNull(Store.find(R, 501));
    }
}
