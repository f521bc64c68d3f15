/*
 * Opens the rate, fee, init and carry bill lists over the sample data and checks their filter
 * defaults and drop-down items, searches, the custom params passed when a bill is opened, and
 * toolbar and permission checks. Each test starts from freshly loaded sample data and adds its own
 * rows as JSON.
 */
package kd.macc.eca.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class ListsTest {
    /**
     * JSON fragment that puts a row under cost account 1 and org 100.
     */
    private static final String CA = "costaccount:{ref:'cal_bd_costaccount',id:1},org:{ref:'bos_org',id:100}";

    @BeforeEach
    void data() {
        Store.load("stubs/data/sample.json");
    }

    /**
     * Values of a filter column's drop-down items, in display order.
     */
    private static List<String> items(ListView l, String f) {
        List<String> r = new ArrayList<>();
        for (ComboItem i : l.getFilterColumn(f).getComboItems()) r.add(i.getValue());
        return r;
    }

    /**
     * Primary keys of the rows as strings.
     */
    private static List<String> ids(List<DynamicObject> rows) {
        List<String> r = new ArrayList<>();
        for (DynamicObject o : rows) r.add(String.valueOf(o.getPkValue()));
        return r;
    }

    @Test
    void rateListSearchesByPeriodDatesChecksNewAndPassesParams() {
        // For period 202610, 502 lies inside it and 503 has no dates, so both match; 504 starts
        // after it, 505 ends before it, and 506, with an expiry date but no effect date, is left
        // out too.
        Store.loadJson("{eca_workhoursrate:[{id:502," + CA + ",effectdate:'2026-10-15',expdate:'2026-10-20'},{id:503," + CA + "},"
                + "{id:504," + CA + ",effectdate:'2026-11-01',expdate:'2026-12-31'},{id:505," + CA + ",effectdate:'2026-01-01',expdate:'2026-09-30'},{id:506," + CA + ",expdate:'2999-12-31'}]}");
        ListView l = Host.openList("eca_workhoursrate");
        assertEquals("[100]", l.getFilterColumn("org.id").getDefaultValues().toString());
        assertEquals("1", l.getFilterColumn("costaccount.id").getDefaultValue());
        // Periods are listed newest first, down from current period 202612.
        assertEquals(Arrays.asList("202612", "202611", "202610"), items(l, "period.id"));
        assertEquals(Arrays.asList("11", "12"), items(l, "costcenter.id"));
        assertEquals(Arrays.asList("11", "12"), ids(Host.filterF7(l, "costcenter.id")));
        Host.setFilterValue(l, "period.id", 202610);
        assertEquals(Arrays.asList("501", "502", "503"), ids(Host.search(l)));
        Host.setFilterValue(l, "costcenter.id", 11);
        Host.search(l);
        // Opening 501 passes org as a JSON array string, plus orgId, cost account and cost center
        // 11 taken from the filters.
        Map<String, Object> p = Host.showBill(l, 501).getFormShowParameter().getCustomParams();
        assertEquals(Arrays.asList("[\"100\"]", "100", "1", "11"),
                Arrays.asList(p.get("org"), String.valueOf(p.get("orgId")), p.get("costaccount"), p.get("costcenter")));
        assertTrue(Host.invokeOperation(l, "new").isSuccess());
        // With the permission row narrowed to view, new returns null and gives a tip.
        Store.find("perm_userorg", 1).set("permitem", "view");
        assertNull(Host.invokeOperation(l, "new"));
        assertEquals("您没有“工时费率价目表”的“新增”操作的功能权限。", l.getTips().get(0));
        // a link that names no org falls back to the first org
        l = Host.openList("eca_workhoursrate", Collections.singletonMap("source", "HyperLink"));
        assertEquals("[100]", l.getFilterColumn("org.id").getDefaultValues().toString());
    }

    @Test
    void feeListSwitchesOrgNeedsCostAccountAndOpensCollectionReport() {
        // Adds a second org, 101, with its own account 2, current period 202701, cost center 13
        // and fee bill 602.
        Store.loadJson("{perm_userorg:[{id:2,user:{ref:'bos_user',id:1},org:{ref:'bos_org',id:101}}],"
                + "cal_bd_costaccount:[{id:2,name:'B',calorg:{ref:'bos_org',id:101},status:'C',enable:true}],"
                + "sca_startstdcost:[{id:2,org:{ref:'bos_org',id:101},appnum:'eca',entryentity:[{costaccount:{ref:'cal_bd_costaccount',id:2},isenabled:true}]}],"
                + "cal_sysctrlentity:[{id:2,entry:[{costaccount:{ref:'cal_bd_costaccount',id:2},currentperiod:{ref:'bd_period',id:202701},isenabled:true}]}],"
                + "bos_costcenter:[{id:13,name:'C',accountorg:{ref:'bos_org',id:101},enable:'1'}],"
                + "eca_workhoursfee:[{id:602,org:{ref:'bos_org',id:101},costaccount:{ref:'cal_bd_costaccount',id:2},"
                + "costcenter:{ref:'bos_costcenter',id:13},period:{ref:'bd_period',id:202701}}]}");
        ListView l = Host.openList("eca_workhoursfee");
        Host.setFilterValue(l, "costcenter.id", 11);
        // an unknown period falls back to the first; a switch of org drops its dependent filters
        Host.setFilterValue(l, "period.id", 999);
        // Cost center 11 and the fallback period 202612 find 601 alone.
        assertEquals(Arrays.asList("601"), ids(Host.search(l)));
        assertEquals("[202612]", l.getFilterColumn("period.id").getSelectedValues().toString());
        // After the switch to org 101 only 602 is found and the cost center items are 13 alone.
        Host.setFilterValue(l, "org.id", 101);
        assertEquals(Arrays.asList("602"), ids(Host.search(l)));
        assertEquals(Arrays.asList("13"), items(l, "costcenter.id"));

        // With account 1 disabled the reopened list has no account, so opening a bill is refused
        // with a tip.
        Store.find("cal_bd_costaccount", 1).set("enable", false);
        l = Host.openList("eca_workhoursfee");
        assertNull(Host.showBill(l, 601));
        assertEquals("[请先选择成本账簿。]", l.getTips().toString());
        // The colreport button opens the collection report list for org 100 and object
        // workhoursfee.
        Host.itemClick(l, "colreport");
        ListShowParameter p = (ListShowParameter) l.getLastShownForm();
        assertEquals("cad_colreport", p.getBillFormId());
        assertEquals("100", p.getCustomParam("org"));
        assertEquals("workhoursfee", p.getCustomParam("colobj"));
        // Tying the permission row to the fee bill entity makes new return a result again.
        Store.find("perm_userorg", 1).set("entity", "eca_workhoursfee");
        assertNotNull(Host.invokeOperation(l, "new"));
    }

    @Test
    void initListRefusesToolbarOnceInitialisedAndPassesOrgAndCostAccount() {
        // Adds org 102 with its own account 2 and init bill 702.
        Store.loadJson("{bos_org:[{id:102,number:'ORG03',isaccounting:true}],perm_userorg:[{id:2,user:{ref:'bos_user',id:1},org:{ref:'bos_org',id:102}}],"
                + "cal_bd_costaccount:[{id:2,calorg:{ref:'bos_org',id:102},status:'C',enable:true}],"
                + "sca_startstdcost:[{id:2,org:{ref:'bos_org',id:102},appnum:'eca',entryentity:[{costaccount:{ref:'cal_bd_costaccount',id:2},isenabled:true}]}],"
                + "eca_init:[{id:702,org:{ref:'bos_org',id:102},costaccount:{ref:'cal_bd_costaccount',id:2}}]}");
        ListView l = Host.openList("eca_init");
        // Both orgs appear; the account items are those of default org 100.
        assertEquals(Arrays.asList("100", "102"), items(l, "org.id"));
        assertEquals(Arrays.asList("1"), items(l, "costaccount.id"));
        // New is refused while the sample's org and account are marked initialised; once isinit is
        // cleared, delete goes through.
        assertFalse(Host.itemClick(l, "tblnew"));
        assertEquals("[该核算组织与成本账簿已结束初始化，不能操作。]", l.getTips().toString());
        Store.find("sca_startstdcost", 1).getDynamicObjectCollection("entryentity").get(0).set("isinit", false);
        assertTrue(Host.itemClick(l, "tbldel"));
        // Opening 701 passes org and cost account as strings.
        Map<String, Object> p = Host.showBill(l, 701).getFormShowParameter().getCustomParams();
        assertEquals("100", p.get("org"));
        assertEquals("1", p.get("costaccount"));
        // a switch of org is seen at the search: the new org's bills under its own cost account
        Host.setFilterValue(l, "org.id", 102);
        assertEquals(Arrays.asList("702"), ids(Host.search(l)));
        // so is one from a search whose filter values hold no custom filter
        Map<String, List<Object>> org = new HashMap<>();
        org.put("FieldName", Arrays.asList("org.id"));
        org.put("Value", Arrays.asList("100"));
        // Fires the search event directly with field name and value lists, so the org is read from
        // them alone.
        l.fireList(q -> q.filterContainerSearchClick(new FilterContainerSearchClickArgs(l, new SearchClickEvent(), org)));
        assertEquals("100", Host.showBill(l, 701).getFormShowParameter().getCustomParams().get("org"));
        // a lookup list searches too
        ListShowParameter lookUp = new ListShowParameter();
        lookUp.setBillFormId("eca_init");
        lookUp.setLookUp(true);
        // A lookup list of init bills filtered to org 100 finds only 701.
        ListView f7 = (ListView) Host.show(lookUp, null);
        Host.setFilterValue(f7, "org.id", 100);
        assertEquals(Arrays.asList("701"), ids(Host.search(f7)));
    }

    @Test
    void carryListPeriodsOrderReadOnlyAndTrackUp() {
        Store.loadJson("{eca_costcarrybill:[{id:1002," + CA + ",costcenter:{ref:'bos_costcenter',id:12},period:{ref:'bd_period',id:202612},"
                + "billtype:{ref:'bos_entityobject',id:'aca_matalloc'},srcbillid:1101,srcbillno:'MA-000'},{id:1003," + CA
                + ",costcenter:{ref:'bos_costcenter',id:11},period:{ref:'bd_period',id:202612},"
                + "billtype:{ref:'bos_entityobject',id:'eca_workhoursfee'},srcbillid:601,srcbillno:'WF-001'}]}");
        ListView l = Host.openList("eca_costcarrybill");
        // Expected period items and row order of the carry list; a carry bill opens in view
        // status.
        assertEquals(Arrays.asList("202612", "202701", "202611"), items(l, "period.id"));
        assertEquals(Arrays.asList("1001", "1003", "1002"), ids(l.getRows()));
        assertEquals(OperationStatus.VIEW, Host.showBill(l, 1001).getFormShowParameter().getStatus());
        // Trackup with nothing selected only gives a tip.
        Host.invokeOperation(l, "trackup");
        assertEquals("[请选择需要上查的数据。]", l.getTips().toString());
        // Selecting 1001 and 1003 opens one list per source type; the names are sorted so the
        // check does not depend on the order the lists open.
        Host.selectRows(l, 1001L, 1003L);
        Host.invokeOperation(l, "trackup");
        List<String> shown = new ArrayList<>();
        for (FormView c : l.getChildren()) {
            if (c instanceof ListView) shown.add(((ListView) c).getBillFormId() + ids(((ListView) c).getRows()));
        }
        shown.sort(null);
        assertEquals("[aca_matalloc[1101], eca_workhoursfee[601]]", shown.toString());
        // Without the user's org permission row, trackup stops at a tip asking for the org.
        Store.remove("perm_userorg", 1);
        l = Host.openList("eca_costcarrybill");
        Host.invokeOperation(l, "trackup");
        assertEquals("[请确认核算组织。]", l.getTips().toString());
    }
}
