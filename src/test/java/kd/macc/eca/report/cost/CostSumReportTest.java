/*
 * Checks the cost summary report and supplies fixture helpers to the detail report test. data
 * rebuilds the store from the sample data plus a project carry bill and any extra JSON, and open
 * does the same before opening the summary form. pickBills fills the source bill filter through
 * its selection child form, and cells renders chosen columns of a result row as one string. The
 * tests cover required filters, dynamic columns keyed by sub-element and business type, cost
 * center group subtotals, cumulative figures, drill-through parameters, query logging and the
 * export permission.
 */
package kd.macc.eca.report.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.ReportEngine;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class CostSumReportTest {
    /**
     * Org, cost book and currency references placed at the start of each loaded bill; the trailing
     * comma lets further fields follow.
     */
    static final String H = "org:{ref:'bos_org',id:100},costaccount:{ref:'cal_bd_costaccount',id:1},currency:{ref:'bd_currency',id:1},";

    /** Adds carry bill 1002 (2026-12, cost center 12) on project cost object 802 (SP, SO-002): SE-02 (fixed) 40, SE01 60. */
    static void data(String more) {
        // Clearing first keeps rows added by an earlier test out of this one.
        Store.clear();
        Store.load("stubs/data/sample.json");
        Store.loadJson("{cad_costsubelement:[{id:32,number:'SE-02',costbehavior:'B'}],bd_project:[{id:71,number:'P01'}],"
                + "cad_costobject:[{id:802,org:{ref:'bos_org',id:100},costcenter:{ref:'bos_costcenter',id:12},srcbillnumber:'SO-002',"
                + "projectnumber:{ref:'bd_project',id:71},biztype:'SP'}],eca_costcarrybill:[{id:1002," + H
                + "costcenter:{ref:'bos_costcenter',id:12},period:{ref:'bd_period',id:202612},entryentity:["
                + "{costobject:{ref:'cad_costobject',id:802},subelement:{ref:'cad_costsubelement',id:32},baseqty:2,amount:40},"
                + "{costobject:{ref:'cad_costobject',id:802},subelement:{ref:'cad_costsubelement',id:31},baseqty:1,amount:60}]}]}");
        // The extra JSON loads last, and "{}" adds nothing.
        Store.loadJson(more);
    }

    static FormView open(String more) {
        data(more);
        return Host.openForm("eca_costsumrpt");
    }

    /**
     * Clicking the field opens eca_srcbillnumber, and closing that child with the joined numbers
     * hands them back to the filter.
     */
    static void pickBills(FormView v, String bills) {
        Host.click(v, "mulsrcbillnumber");
        Host.closeChild(v, "eca_srcbillnumber", bills);
    }

    /** The cells of a report row, shown as the grid shows them. */
    static String cells(FormView v, int row, String... fields) {
        DynamicObject r = ReportEngine.rows(v).get(row);
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            // FormView.show renders a value as the grid does, for example a cost center reference
            // as "CC01 #11"; values are joined by single spaces with none before the first.
            sb.append(sb.length() == 0 ? "" : " ").append(FormView.show(r.get(f)));
        }
        return sb.toString();
    }

    @Test
    void summaryRowsPerBasisAndCostCenterWithColumnsPerSubElementAndDrillThrough() {
        FormView v = open("{}");
        // With no source bill picked, the query is refused with the required-filter tip.
        assertFalse(ReportEngine.query(v));
        assertEquals("有必填内容未填写。", v.getTips().get(0));

        pickBills(v, "SO-001;SO-002;");
        Host.setValue(v, "showqty", true);
        assertTrue(ReportEngine.query(v));
        // Column keys join the sub-element, the kind of figure and the business type, for example
        // SE01 + amt + sw; SE-02's columns are keyed SE002, and "(link)" marks cells that drill
        // through.
        assertTrue(Host.describe(v).contains("totalamt, SE01qtysw(link), SE01amtsw(link), SE002qtysp(link), SE002amtsp(link), SE01qtysp"));
        assertEquals(2, ReportEngine.rows(v).size());
        // SO-001 has 300 on SE01 with quantity 5 and id 31 in its id cell; it has nothing on
        // SE-02, so those cells show 0.
        assertEquals("SO-001 CC01 #11 300 5 300 31 0 0", cells(v, 0, "calbasis", "costcenter", "totalamt", "SE01qtysw", "SE01amtsw", "SE01idsw", "SE002amtsp", "SE002idsp"));
        // SO-002 holds carry bill 1002: 40 on SE-02 (id 32) and 60 on SE01 (id 31), for a total of
        // 100.
        assertEquals("SO-002 CC02 #12 100 0 40 32 60 31", cells(v, 1, "calbasis", "costcenter", "totalamt", "SE01amtsw", "SE002amtsp", "SE002idsp", "SE01amtsp", "SE01idsp"));

        Host.setValue(v, "showccgroup", true);
        assertTrue(ReportEngine.query(v));
        // each basis keeps its group subtotal although it lacks some sub-element columns
        assertEquals(4, ReportEngine.rows(v).size());

        // Business type SW keeps only SO-001's columns, and the cumulative and behavior columns
        // follow the current ones.
        Host.setValue(v, "biztype", "SW");
        Host.setValue(v, "showsumqty", true);
        Host.setValue(v, "showbehavior", true);
        Host.setValue(v, "showccgroup", true);
        assertTrue(ReportEngine.query(v));
        assertTrue(Host.describe(v).contains("SE01amtsw(link), costbehaviorswa, SE01qtyswtotal(link), SE01amtswtotal(link), costbehaviorsumswa\n"));
        // init 2026-10 (500) and carry 2026-12 (300) add up to the cumulative figures
        assertEquals("G01 #1 小计 1 300 800 300 800 800", cells(v, 0, "costcentergroup", "costcentername", "sumrow", "SE01amtsw", "SE01amtswtotal", "costbehaviorswa", "costbehaviorsumswa", "alltotalamt"));
        assertEquals("G01 #1 CC01 #11 0 300 15 800 300 800", cells(v, 1, "costcentergroup", "costcenter", "sumrow", "SE01amtsw", "SE01qtyswtotal", "SE01amtswtotal", "costbehaviorswa", "costbehaviorsumswa"));

        // Drilling through the SE01amtsw cell of row 1 passes a serialized CostDetailItemParam:
        // current period 202612 only, cost center 11, sub-element 31, no cumulative link, and the
        // picked bills as calrange.
        assertTrue(ReportEngine.hyperlink(v, "SE01amtsw", 1));
        FormShowParameter p = v.getLastShownForm();
        assertEquals("eca_costdetailitemrpt", p.getFormId());
        CostDetailItemParam d = (CostDetailItemParam) kd.bos.dataentity.serialization.SerializationUtils
                .fromJsonString((String) p.getCustomParam(CostDetailItemParam.class.getName()), CostDetailItemParam.class);
        assertEquals("[202612] [11] [31] false SO-001;SO-002;", d.getPeriodIds() + " " + d.getCostCenterIds() + " " + d.getSubElementIds() + " " + d.getIsSumLink() + " " + d.getCalrange());
    }

    @Test
    void cumulativeRowsComeForCostCentersWithoutCurrentRowsEachQueryIsLoggedAndExportNeedsItsPermission() {
        // Adds cost object 803 for SO-001 at cost center 12, with 70 carried in 202611, outside
        // the current period.
        FormView v = open("{cad_costobject:[{id:803,org:{ref:'bos_org',id:100},costcenter:{ref:'bos_costcenter',id:12},srcbillnumber:'SO-001',biztype:'SW'}],"
                + "eca_costcarrybill:[{id:1003," + H + "costcenter:{ref:'bos_costcenter',id:12},period:{ref:'bd_period',id:202611},"
                + "entryentity:[{costobject:{ref:'cad_costobject',id:803},subelement:{ref:'cad_costsubelement',id:31},baseqty:1,amount:70}]}]}");
        pickBills(v, "SO-001;");
        java.util.List<?> logs = kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class).getLogs();
        int before = logs.size();
        assertTrue(ReportEngine.query(v));
        // Each query adds exactly one log entry.
        assertEquals(before + 1, logs.size());
        // Only cost center 11 has current figures, so without cumulative columns there is one row.
        assertEquals(1, ReportEngine.rows(v).size());
        Host.setValue(v, "showsumqty", true);
        assertTrue(ReportEngine.query(v));
        assertEquals("SO-001 CC01 #11 300 800 800", cells(v, 1, "calbasis", "costcenter", "SE01amtsw", "SE01amtswtotal", "alltotalamt"));
        // With cumulative columns, cost center 12 gets a row of its own, placed first, showing 0
        // current and 70 cumulative.
        assertEquals("SO-001 CC02 #12 0 70 70", cells(v, 0, "calbasis", "costcenter", "SE01amtsw", "SE01amtswtotal", "alltotalamt"));
        // without cost centers both rows fill one set of columns
        Host.setValue(v, "showcostcenter", false);
        Host.setValue(v, "showccgroup", true);
        assertTrue(ReportEngine.query(v));
        // Current 300 and cumulative 800 + 70 = 870.
        assertEquals("SO-001 300 870 870", cells(v, 0, "calbasis", "SE01amtsw", "SE01amtswtotal", "alltotalamt"));
        // Export returns a result while the user's permission row allows it; once the row is
        // reduced to view, export returns null and reports the missing permission.
        assertNotNull(Host.invokeOperation(v, "exportexcel"));
        Store.find("perm_userorg", 1).set("permitem", "view");
        assertNull(Host.invokeOperation(v, "exportexcel"));
        assertEquals("[无“服务成本汇总表”的“导出”权限，请联系管理员。]", v.getErrors().toString());
    }
}
