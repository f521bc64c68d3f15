/*
 * Opens bill forms through the Host test harness over the sample data and checks how each fills
 * fields from show parameters, locks header fields, shows or hides fields by org parameter and
 * limits F7 lists. Rate, fee and init bills are covered in turn, with edits of header and entry
 * fields and of imported values.
 */
package kd.macc.eca.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class BillFormsTest {

    /**
     * Loads the sample data, then treats kv as key and value pairs of custom params, so an odd
     * count throws on the missing value.
     */
    private static FormView open(String entity, Object pk, String... kv) {
        Store.load("stubs/data/sample.json");
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return Host.openBill(entity, pk, p);
    }

    private static Object id(FormView v, String key) {
        return id(v, key, -1);
    }

    /**
     * A negative row reads the header field, any other that entry row; an empty reference gives
     * null.
     */
    private static Object id(FormView v, String key, int row) {
        DynamicObject o = (DynamicObject) (row < 0 ? v.getModel().getValue(key) : v.getModel().getValue(key, row));
        return o == null ? null : o.getPkValue();
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void rateBillFillsFromParamsAndOrgParameter() {
        // Org, account and cost center come from the params, currency 1 follows, and the org and
        // account fields are locked.
        FormView v = open("eca_workhoursrate", null, "orgId", "100", "costaccount", "1", "costcenter", "11");
        assertEquals("100 1 11 1", id(v, "org") + " " + id(v, "costaccount") + " " + id(v, "costcenter") + " " + id(v, "currency"));
        assertFalse(v.getEnable("org") || v.getEnable("costaccount"));
        assertNotNull(v.getModel().getValue("effectdate"));
        assertEquals("true false false", v.getVisible("trade") + " " + v.getVisible("role") + " " + v.getVisible("resource"));
        // Choosing sub-element 31 fills element 21, both in the header and in entry row 0.
        Host.setValue(v, "subelement", 31L);
        assertEquals(21L, id(v, "element"));
        v.getModel().createNewEntryRow("entryentity");
        Host.setValue(v, "entrysubelement", 31L, 0);
        assertEquals(21L, ((DynamicObject) v.getModel().getValue("entryelement", 0)).getPkValue());
        // The cost center F7 offers 11 and 12, the cost account F7 only account 1.
        assertEquals(Arrays.asList(11L, 12L), ids(Host.f7(v, "costcenter")));
        assertEquals(Arrays.asList(1L), ids(Host.f7(v, "costaccount")));
        Store.loadJson("{perm_role:[{id:'R01'},{id:'R02'}]}");
        // A second role replaces the first rather than adding to it.
        Host.setValue(v, "role", "R01");
        Host.setValue(v, "role", "R02");
        assertEquals("R02", id(v, "role"));
        // another cost account brings its own policy's currency
        Store.loadJson("{bd_currency:[{id:2,number:'USD'}],cal_bd_calpolicy:[{id:2,currency:{ref:'bd_currency',id:2}}],"
                + "cal_bd_costaccount:[{id:2,calorg:{ref:'bos_org',id:100},calpolicy:{ref:'cal_bd_calpolicy',id:2}}]}");
        Host.setValue(v, "costaccount", 2L);
        assertEquals(2L, id(v, "currency"));
    }

    @Test
    void rateEffectDateMovedEarlierIsPutBackAndF7NeedsOrg() {
        // A bill opened with no params has no org, so the cost center F7 returns null with a tip.
        FormView n = open("eca_workhoursrate", null);
        assertNull(Host.f7(n, "costcenter"));
        assertEquals("请选择核算组织。", n.getTips().get(0));
        FormView v = Host.openBill("eca_workhoursrate", 501L);
        Date before = (Date) v.getModel().getValue("effectdate");
        // Stored bill 501 keeps its effect date when set to an earlier one, and the success
        // message explains why.
        Host.setValue(v, "effectdate", Store.parseDate("2025-06-01"));
        assertEquals(before, v.getModel().getValue("effectdate"));
        assertEquals("生效时间默认为系统时间，可往系统当前时间后修改，不能往前修改。", v.getSuccesses().get(0));
    }

    @Test
    void feeBillFillsFromParamsAndShowsTradeByItsOwnFlag() {
        // the org ticks TRADE but not RESOURCE: trade shows (it once read the RESOURCE flag)
        FormView v = open("eca_workhoursfee", null, "orgId", "100", "costaccount", "1", "costcenter", "12");
        assertEquals("100 1 12 1", id(v, "org") + " " + id(v, "costaccount") + " " + id(v, "costcenter") + " " + id(v, "currency"));
        assertFalse(v.getEnable("org") || v.getEnable("costaccount"));
        assertEquals("true false false", v.getVisible("trade") + " " + v.getVisible("role") + " " + v.getVisible("resource"));
        assertEquals(Arrays.asList(1L), ids(Host.f7(v, "costaccount")));
        // On the fee bill the sub-element is an entry field, so element follows it in the same
        // row.
        v.getModel().createNewEntryRow("entryentity");
        Host.setValue(v, "subelement", 31L, 0);
        assertEquals("31 21", ((DynamicObject) v.getModel().getValue("subelement", 0)).getPkValue() + " "
                + ((DynamicObject) v.getModel().getValue("element", 0)).getPkValue());
    }

    @Test
    void initBillLooksUpAccountAndRefusesToolbarOnceInitialised() {
        // A new init bill given only an org finds account 1 and currency 1; trade is shown and
        // required, role hidden.
        FormView v = open("eca_init", null, "org", "100");
        assertEquals("100 1 1", id(v, "org") + " " + id(v, "costaccount") + " " + id(v, "currency"));
        assertTrue(v.getVisible("trade") && ((BasedataEdit) v.getControl("trade")).isMustInput());
        assertFalse(v.getVisible("role"));
        // Save is refused with a tip because this org and account have finished initialisation.
        assertFalse(Host.itemClick(v, "bar_save", "save"));
        assertEquals("该核算组织与成本账簿已结束初始化，不能操作。", v.getTips().get(0));
    }

    @Test
    void initPeriodF7RowEditsAndImportedPeriodNarrowedByTheCostAccount() {
        FormView v = open("eca_init", 701L);
        // With the first entry's start period set to 202612, the period F7 of row 0 offers 202610
        // and 202611 only.
        Store.find("sca_startstdcost", 1L).getDynamicObjectCollection("entryentity").get(0).set("startperiod", Store.find("bd_period", 202612L));
        assertEquals(Arrays.asList(202610L, 202611L), ids(Host.f7(v, "period", 0)));
        // an edit of row 2 works on row 2, not on the row that was current
        Store.loadJson("{bd_materialversion:[{id:951,material:{ref:'bd_material',id:901}}]}");
        // Version 951 belongs to material 901, which must appear in the edited row.
        v.getModel().createNewEntryRow("entryentity");
        v.getModel().setEntryCurrentRowIndex("entryentity", 0);
        Host.setValue(v, "matversion", 951L, 1);
        assertEquals(901L, id(v, "material", 1));
        Store.loadJson("{bd_period:[{id:302612,number:'2026-12',periodtype:{ref:'bd_periodtype',id:2}}],"
                + "cal_bd_calpolicy:[{id:2,periodtype:{ref:'bd_periodtype',id:2}}],cal_bd_costaccount:[{id:2,calpolicy:{ref:'cal_bd_calpolicy',id:2}}]}");
        // An imported period given as a number is matched among the periods of the row's cost
        // account: by number CA01 it finds 202612, by id 2 only 302612, the period of account 2's
        // period type.
        Map<String, Object> source = new HashMap<>();
        source.put("costaccount", new HashMap<>(java.util.Collections.singletonMap("number", "CA01")));
        assertEquals(Arrays.asList(202612L), Host.importBasedata(v, source, "period", "2026-12"));
        // a row that carries the book's id is narrowed by that book's period type too
        source.put("costaccount", new HashMap<>(java.util.Collections.singletonMap("id", 2L)));
        assertEquals(Arrays.asList(302612L), Host.importBasedata(v, source, "period", "2026-12"));
    }
}
