/*
 * Drives the fee bill list through audit and unaudit and checks the carry bills pushed from
 * audited fee bills, the push from material allocation bills, and how voucher write-back on a
 * carry bill gates unaudit of its fee bill. Helpers open the list with chosen rows, find the carry
 * bill made from a source id, and write back a voucher for one carry bill.
 */
package kd.macc.eca.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.host.VoucherService;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

class FeePushAndVoucherTest {

    /**
     * With no ids given, row 601 is selected.
     */
    private static ListView feeList(String op, Object... ids) {
        ListView list = Host.openList("eca_workhoursfee");
        Host.selectRows(list, ids.length == 0 ? new Object[]{601L} : ids);
        Host.invokeOperation(list, op);
        return list;
    }

    /**
     * First carry bill whose source id matches, or null when none was made.
     */
    private static DynamicObject carryOf(long src) {
        return Store.rows("eca_costcarrybill").stream().filter(r -> r.getLong("srcbillid") == src).findFirst().orElse(null);
    }

    /**
     * Each write-back posts voucher 9 numbered "V-" plus the operation; the returned map holds an
     * error per failing bill and is empty on success.
     */
    private static Map<Long, String> voucher(VoucherOperation op, long bill) {
        return VoucherService.writeBack("eca_costcarrybill", op, Collections.singletonMap(bill, new Voucher(9L, "V-" + op)));
    }

    @Test
    void auditedFeeBillIsPushedToCarryBillAndAnAuditedOneIsLeftOut() {
        Store.load("stubs/data/sample.json");
        // Bill 602 already has status C, so auditing it again pushes nothing.
        Store.loadJson("{eca_workhoursfee:[{id:602,billno:'WF-002',billstatus:'C',org:{ref:'bos_org',id:100},"
                + "costaccount:{ref:'cal_bd_costaccount',id:1},period:{ref:'bd_period',id:202612}}]}");
        // a material allocation bill with the fee bill's number does not take its place as source
        Store.find("aca_matalloc", 1101L).set("billno", "WF-001");
        feeList("audit", 601L, 602L);
        assertEquals("C", Store.find("eca_workhoursfee", 601L).getString("billstatus"));
        DynamicObject carry = carryOf(601L);
        // The carry bill takes the fee bill's number, cost center 11 and its amount, 1200.
        assertEquals("WF-001", carry.getString("srcbillno"));
        assertEquals(11L, carry.getLong("costcenter.id"));
        assertEquals(1200, carry.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount").intValue());
        assertNull(carryOf(602L));
        // Auditing 601 a second time fails with an already-audited error and adds no carry bill.
        int carries = Store.rows("eca_costcarrybill").size();
        assertTrue(feeList("audit").getErrors().get(0).contains("单据已审核"));
        assertEquals(carries, Store.rows("eca_costcarrybill").size());
    }

    @Test
    void failedPushShowsTheMessage() {
        Store.load("stubs/data/sample.json");
        // Metadata is shared, so the removed rules are put back in finally even when an assertion
        // fails.
        JSONObject meta = Metadata.get("eca_costcarrybill");
        Object rules = meta.remove("convertRules");
        try {
            ListView list = feeList("audit");
            assertEquals("自动下推失败：没有从“eca_workhoursfee”到“eca_costcarrybill”的转换规则。", list.getTips().get(0));
            assertNull(carryOf(601L));
        } finally {
            meta.put("convertRules", rules);
        }
    }

    @Test
    void matAllocConversionFindsSourceIdByBillNo() {
        Store.load("stubs/data/sample.json");
        // The sample's carry bill 1001 comes from allocation 1101, so it is removed to let carryOf
        // find the one this push makes.
        Store.remove("eca_costcarrybill", 1001L);
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("aca_matalloc");
        args.setTargetEntityNumber("eca_costcarrybill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(1101L)));
        assertTrue(ConvertServiceHelper.pushAndSave(args).isSuccess());
        assertEquals("MA-001", carryOf(1101L).getString("srcbillno"));
    }

    @Test
    void voucherIsWrittenBackAndBlocksFeeUnaudit() {
        Store.load("stubs/data/sample.json");
        feeList("audit");
        long carry = carryOf(601L).getLong("id");
        // Submit, AdjustBillno and Create each succeed and store their voucher number.
        for (VoucherOperation op : new VoucherOperation[]{VoucherOperation.Submit, VoucherOperation.AdjustBillno, VoucherOperation.Create}) {
            assertTrue(voucher(op, carry).isEmpty());
            assertEquals("V-" + op, Store.find("eca_costcarrybill", carry).getString("vouchernum"));
        }
        // With a voucher on the carry bill, unaudit of the fee bill is refused and it keeps status
        // C.
        ListView list = feeList("unaudit");
        assertTrue(list.getErrors().get(0).contains("单据“WF-001”数据的“成本结转单”已经生成凭证，无法反审核。"));
        assertEquals("C", Store.find("eca_workhoursfee", 601L).getString("billstatus"));

        // Deleting the voucher fails while the carry bill's period is not the account's current
        // period and leaves the number; moved back to 202612 it succeeds and blanks the number to
        // a single space.
        Store.find("eca_costcarrybill", carry).set("period", Store.find("bd_period", 202611L));
        assertTrue(voucher(VoucherOperation.Delete, carry).get(carry).contains("不是成本账簿的当前期间"));
        assertEquals("V-Create", Store.find("eca_costcarrybill", carry).getString("vouchernum"));
        Store.find("eca_costcarrybill", carry).set("period", Store.find("bd_period", 202612L));
        assertTrue(voucher(VoucherOperation.Delete, carry).isEmpty());
        assertEquals(" ", Store.find("eca_costcarrybill", carry).getString("vouchernum"));
        // Once the voucher is gone, unaudit returns the fee bill to A and removes its carry bill.
        feeList("unaudit");
        assertEquals("A", Store.find("eca_workhoursfee", 601L).getString("billstatus"));
        assertNull(carryOf(601L));
    }
}
