/*
 * Exercises the save, delete and unaudit operations of the work-hours fee bill against sample data
 * that is loaded before each test. Each test opens the bill or its list through Host, changes form
 * fields or store rows, runs an operation, and then checks the joined error text or the stored
 * rows. The cost parameter row's hourexpense string decides which dimensions save demands. The
 * cost book's current period decides which bills may be saved, deleted or unaudited.
 */
package kd.macc.eca.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class WorkHoursFeeOperationsTest {
    /**
     * F is the fee bill entity and C the carry bill entity, whose rows point back to a fee bill
     * through srcbillid.
     */
    static final String F = "eca_workhoursfee", C = "eca_costcarrybill";

    @BeforeEach
    void data() {
        Store.load("stubs/data/sample.json");
    }

    /**
     * Joins every error the view holds with newlines, so that a single contains check can find one
     * message among several.
     */
    static String err(FormView v) {
        return String.join("\n", v.getErrors());
    }

    @Test
    void saveNeedsCostCenterTickedDimensionsCurrentPeriodAndEntryAmounts() {
        // Ticks both trade and role, so save must look for each of them on the bill.
        Store.find("cad_sysparam", 1).set("hourexpense", ",TRADE,ROLE,");
        FormView v = Host.openBill(F, 601);
        // With the book date cleared, save reports the required book date.
        Host.setValue(v, "bookdate", null);
        Host.invokeOperation(v, "save");
        assertTrue(err(v).contains("请填写记账日期"));
        Host.setValue(v, "bookdate", Store.parseDate("2026-12-01"));
        Host.setValue(v, "costcenter", null);
        Host.invokeOperation(v, "save");
        assertTrue(err(v).contains("请填写“成本中心”"));
        Host.setValue(v, "costcenter", 12L);
        // Period 202611 is refused below as not current, while 202612 is accepted later, so the
        // book's current period in this data is 202612.
        Host.setValue(v, "period", 202611L);
        // The last argument is the entry row index, so row index 0 appears as row 1 in the amount
        // message.
        Host.setValue(v, "amount", BigDecimal.ZERO, 0);
        Host.invokeOperation(v, "save");
        // Only the role is reported, so bill 601 already has a trade; the zero amount goes
        // unreported in this pass.
        assertTrue(err(v).contains("请填写角色") && err(v).contains("不是当前期间"));
        assertFalse(err(v).contains("请填写行业") || err(v).contains("金额"));
        // With ROLE unticked and the period current, the next save reaches the entry amount check.
        Store.find("cad_sysparam", 1).set("hourexpense", ",TRADE,");
        Host.setValue(v, "period", 202612L);
        Host.invokeOperation(v, "save");
        assertTrue(err(v).contains("请填写明细信息分录第1行金额"));
        Host.setValue(v, "amount", new BigDecimal("80"), 0);
        // A successful save writes the form values to the store; the amount is compared with
        // compareTo so that a different scale of 80 still passes.
        assertTrue(Host.invokeOperation(v, "save").isSuccess());
        assertEquals(12L, Store.find(F, 601).getLong("costcenter"));
        assertEquals(0, new BigDecimal("80").compareTo(Store.find(F, 601).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount")));
    }

    @Test
    void deleteOnlyInTheCurrentPeriod() {
        // Adds bill 603 in period 202611, which is not the current period, beside sample bill 601.
        Store.loadJson("{eca_workhoursfee:[{id:603,billno:'WF-003',org:{ref:'bos_org',id:100},"
                + "costaccount:{ref:'cal_bd_costaccount',id:1},period:{ref:'bd_period',id:202611}}]}");
        ListView l = Host.openList(F);
        Host.selectRows(l, 601L, 603L);
        // Deleting both gives a partial success: 603 is refused with the not-current message, 601
        // is deleted, and the result still reports success.
        OperationResult r = Host.invokeOperation(l, "delete");
        assertTrue(r.isSuccess() && r.getMessage().contains("不是当前期间"));
        assertEquals("[601]", r.getSuccessPkIds().toString());
        assertNull(Store.find(F, 601));
        assertNotNull(Store.find(F, 603));
    }

    @Test
    void unauditDeletesItsCarryBillsUnlessOneHasAVoucher() {
        // Status C lets unaudit run; a successful unaudit sets the status back to A.
        Store.find(F, 601).set("billstatus", "C");
        // Carry bill 1002 points at fee bill 601 and has a voucher number, so unaudit is refused
        // and nothing is removed.
        Store.loadJson("{eca_costcarrybill:[{id:1002,billno:'CB-2',srcbillid:601,vouchernum:'V-1'}]}");
        FormView v = Host.openBill(F, 601);
        Host.invokeOperation(v, "unaudit");
        assertTrue(err(v).contains("单据“WF-001”数据的“成本结转单”已经生成凭证"));
        assertNotNull(Store.find(C, 1002));
        // A voucher number of a single space counts as no voucher.
        Store.find(C, 1002).set("vouchernum", " ");
        assertTrue(Host.invokeOperation(v, "unaudit").isSuccess());
        // Unaudit removes carry bill 1002, while carry bill 1001 from the sample data stays.
        assertNull(Store.find(C, 1002));
        assertNotNull(Store.find(C, 1001));
        assertEquals("A", Store.find(F, 601).getString("billstatus"));
        // Moving the book's current period to 202701 makes the bill's period no longer current, so
        // a further unaudit is refused.
        Store.find("cal_sysctrlentity", 1).getDynamicObjectCollection("entry").get(0).set("currentperiod", Store.find("bd_period", 202701));
        Host.invokeOperation(v, "unaudit");
        assertTrue(err(v).contains("单据“WF-001”数据的“期间”不是当前期间"));
    }
}
