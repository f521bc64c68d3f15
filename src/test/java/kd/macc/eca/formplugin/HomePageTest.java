/*
 * Opens the app home page over the sample data and checks its default org and cost account, card
 * reloads on tab switches, the F7 lists it offers, and the figures and drill-down lists of its
 * cards.
 */
package kd.macc.eca.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class HomePageTest {

    @Test
    void homeDefaultsOrgAndAccountAndReloadsCards() {
        Store.load("stubs/data/sample.json");
        FormView home = Host.openForm("eca_apphome");
        assertEquals(100L, ((DynamicObject) home.getModel().getValue("org")).getPkValue());
        assertEquals(1L, ((DynamicObject) home.getModel().getValue("costaccount")).getPkValue());
        // The first client call triggers the card grid; the two tab selections together add
        // exactly one more call.
        assertEquals("gridcontainerap.trigger", home.getClientCalls().get(0)[0] + "." + home.getClientCalls().get(0)[1]);
        int n = home.getClientCalls().size();
        Host.selectTab(home, "_submaintab_", "appmiantab");
        Host.selectTab(home, "_submaintab_", "other");
        assertEquals(n + 1, home.getClientCalls().size());
        assertEquals(1, Host.f7(home, "org").size());
        assertEquals(1, Host.f7(home, "costaccount").size());
        // Clearing the org clears the cost account too, and the account F7 then returns null with
        // a tip.
        Host.setValue(home, "org", null);
        assertNull(home.getModel().getValue("costaccount"));
        assertNull(Host.f7(home, "costaccount"));
        assertEquals("先确认核算组织后再选择成本账簿。", home.getTips().get(0));
    }

    @Test
    void cardsShowThisMonthsFiguresAndOpenTheirLists() {
        Store.load("stubs/data/sample.json");
        Store.loadJson("{eca_workhoursfee:[{id:602,org:{ref:'bos_org',id:100},costaccount:{ref:'cal_bd_costaccount',id:1},period:{ref:'bd_period',id:202612},"
                + "entryentity:[{amount:12.345}]}]}");
        // Only bills created this month count: 601 is dated 2020, so the work card counts 602
        // alone and shows 12.345 rounded to 12.35.
        Store.find("eca_workhoursfee", 601L).set("createtime", Store.parseDate("2020-01-01"));
        Store.find("eca_workhoursfee", 602L).set("createtime", new Date());
        Store.find("aca_matalloc", 1101L).set("createtime", new Date());
        FormView home = Host.openForm("eca_apphome");
        FormView mat = home.getCard("eca_card_matcol"), work = home.getCard("eca_card_workhours"), srv = home.getCard("eca_card_service");
        assertEquals("1 300.00", text(mat, "matcount") + " " + text(mat, "matamount"));
        assertEquals("1 12.35", text(work, "workcount") + " " + text(work, "workamount"));
        // The service card shows 0 in grey #BBBBBB, while the work amount label carries no control
        // metadata.
        assertEquals("0", text(srv, "servicerun"));
        assertEquals("#BBBBBB", srv.getControlMetadata("servicerun").get("fc"));
        assertNull(work.getControlMetadata("workamount"));
        // Clicking the amount opens the fee list holding only this month's bill 602.
        Host.click(work, "workamount");
        assertEquals("eca_workhoursfee", ((ListShowParameter) work.getLastShownForm()).getBillFormId());
        ListView list = (ListView) work.getChildren().get(0);
        assertEquals(602L, list.getRows().get(0).getPkValue());
        assertEquals(1, list.getRows().size());
    }

    /**
     * Text of a label control on a card.
     */
    private static String text(FormView card, String key) {
        return ((Label) card.getControl(key)).getText();
    }
}
