/*
 * Checks the source bill number picker. It lists the source bill numbers of cost objects in the
 * given org and cost centers, and refuses confirm when nothing is selected. It returns the
 * selected numbers each followed by a semicolon, and gives no return data on cancel.
 */
package kd.macc.eca.report.cost;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class SrcBillNumberSelectTest {

    /**
     * Org 100 and the cost center ids are passed in as open parameters.
     */
    private static FormView open(Long... costCenters) {
        Map<String, Object> p = new HashMap<>();
        p.put("orgId", 100L);
        p.put("costCenterIds", Arrays.asList(costCenters));
        return Host.openForm("eca_srcbillnumber", p);
    }

    @Test
    void picksDistinctSourceBillNumbersAndReturnsThemJoined() {
        Store.load("stubs/data/sample.json");
        Store.loadJson("{cad_costobject:[{id:802,org:{ref:'bos_org',id:100},costcenter:{ref:'bos_costcenter',id:12},srcbillnumber:'SO-002'},"
                + "{id:803,org:{ref:'bos_org',id:100},costcenter:{ref:'bos_costcenter',id:11},srcbillnumber:'SO-001'},"
                + "{id:804,org:{ref:'bos_org',id:101},costcenter:{ref:'bos_costcenter',id:11},srcbillnumber:'SO-009'}]}");
        // Only cost object 802 is at cost center 12, and 804 belongs to org 101, so it is not
        // listed.
        assertEquals(1, open(12L).getModel().getEntryRowCount("srcbillnumberlist"));
        FormView v = open(11L, 12L);
        assertEquals(2, v.getModel().getEntryRowCount("srcbillnumberlist"));
        assertNull(Host.invokeOperation(v, "confirm"));
        assertEquals("请选择数据后再确认。", v.getTips().get(0));
        assertFalse(v.isClosed());
        Host.selectEntryRows(v, "srcbillnumberlist", 0, 1);
        Host.invokeOperation(v, "confirm");
        // The numbers come back as SO-001 then SO-002, each ending in a semicolon, and confirm
        // closes the form.
        assertEquals("SO-001;SO-002;", v.getReturnData());
        assertTrue(v.isClosed());
        FormView c = open();
        Host.invokeOperation(c, "cancel");
        assertTrue(c.isClosed() && c.getReturnData() == null);
    }
}
