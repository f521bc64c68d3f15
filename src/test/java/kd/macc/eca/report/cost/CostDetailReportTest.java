/*
 * Checks the cost detail report, which lists the entries of each source bill with a subtotal per
 * bill and a grand total, and links each bill number to its bill. It reuses the CostSumReportTest
 * helpers for data, bill picking and cell rendering. The second test reaches the detail report by
 * drilling through a cumulative cell of the summary report. That drill-through must pass its
 * period, project, cost center and sub-element filters, and the detail query must run at once.
 */
package kd.macc.eca.report.cost;

import static kd.macc.eca.report.cost.CostSumReportTest.cells;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.host.ReportEngine;
import kd.bos.mvc.form.FormView;

class CostDetailReportTest {
    /**
     * Subtotal and total rows leave the first three columns empty and put their label in the cost
     * center number column.
     */
    static final String[] COLS = {"billtype", "srcbillno", "period", "costcenternum", "amount"};

    @Test
    void detailRowsPerSourceBillWithSubtotalsAndTotalsAndBillLink() {
        // Adds only carry bill 1002 on top of the sample data.
        CostSumReportTest.data("{}");
        FormView v = Host.openForm("eca_costdetailitemrpt");
        CostSumReportTest.pickBills(v, "SO-001;SO-002;");
        // The period range 202610 to 202612 takes in the init entry of 202610 as well as the carry
        // entries of 202612.
        Host.setValue(v, "mulperiod", new Object[]{202610L, 202612L});
        assertTrue(ReportEngine.query(v));
        // There are seven rows: two entries and a subtotal of 800 for SO-001, entries of 40 and 60
        // with a subtotal of 100 for SO-002, and the total 900.
        assertEquals(7, ReportEngine.rows(v).size());
        assertEquals("eca_init #eca_init INIT-001 2026-10 #202610 CC01 500", cells(v, 0, COLS));
        assertEquals("aca_matalloc #aca_matalloc MA-001 2026-12 #202612 CC01 300", cells(v, 1, COLS));
        assertEquals("null null null 小计 800", cells(v, 2, COLS));
        // carry bill 1002 has no bill type
        assertEquals("eca_init #eca_init null 2026-12 #202612 CC02 40", cells(v, 3, COLS));
        assertEquals("null null null 小计 100", cells(v, 5, COLS));
        assertEquals("null null null 合计 900", cells(v, 6, COLS));

        // Clicking the bill number in row 1 opens aca_matalloc bill 1101 in view mode.
        assertTrue(ReportEngine.hyperlink(v, "srcbillno", 1));
        BillShowParameter p = (BillShowParameter) v.getLastShownForm();
        assertEquals("aca_matalloc 1101 VIEW", p.getFormId() + " " + p.getPkId() + " " + p.getStatus());
    }

    @Test
    void projectCumulativeDrillThroughCoversInitAndCarryPeriodsAndSearchesAtOnce() {
        // Adds init bill INIT-002 with 20 in period 202611 for project cost object 802 at cost
        // center 12.
        FormView v = CostSumReportTest.open("{eca_init:[{id:702,org:{ref:'bos_org',id:100},costaccount:{ref:'cal_bd_costaccount',id:1},"
                + "currency:{ref:'bd_currency',id:1},costcenter:{ref:'bos_costcenter',id:12},costobject:{ref:'cad_costobject',id:802},"
                + "billno:'INIT-002',entryentity:[{period:{ref:'bd_period',id:202611},subelement:{ref:'cad_costsubelement',id:31},amount:20}]}]}");
        Host.setValue(v, "qcalbasis", "projectnumber");
        Host.setValue(v, "mulprojectnumber", new Object[]{71L});
        Host.setValue(v, "showsumqty", true);
        assertTrue(ReportEngine.query(v));
        // Grouped by project, the current column shows the carry amount of 60, and the cumulative
        // column adds the init 20 to reach 80.
        assertEquals("P01 CC02 #12 60 80", cells(v, 0, "calbasis", "costcenter", "SE01amtsp", "SE01amtsptotal"));

        // The drill-through opens the detail report as a child with periods from 202611 through
        // 202612, and runs it without a separate query call.
        assertTrue(ReportEngine.hyperlink(v, "SE01amtsptotal", 0));
        FormView d = v.findChild("eca_costdetailitemrpt");
        assertEquals("[2026-11 #202611, 2026-12 #202612] [P01 #71] [CC02 #12] [SE01 #31]", FormView.show(d.getModel().getValue("mulperiod"))
                + " " + FormView.show(d.getModel().getValue("mulprojectnumber")) + " " + FormView.show(d.getModel().getValue("mulcostcenter"))
                + " " + FormView.show(d.getModel().getValue("mulsubelement")));
        // There are two entry rows and one more row before the total of 20 + 60 = 80.
        assertEquals(4, ReportEngine.rows(d).size());
        assertEquals("eca_init #eca_init INIT-002 2026-11 #202611 CC02 20", cells(d, 0, COLS));
        assertEquals("eca_init #eca_init null 2026-12 #202612 CC02 60", cells(d, 1, COLS));
        assertEquals("null null null 合计 80", cells(d, 3, COLS));
    }
}
