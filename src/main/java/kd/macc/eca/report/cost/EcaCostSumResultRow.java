/*
 * Reshapes a cost summary data set that has one row per cost sub-element into report rows with one
 * amount, quantity and id column set per SW or SP sub-element. doTransform first scans a copy of
 * the input to fill the shared paramMap, behaviorSet and bizTypeSet. It then widens the rows of an
 * AlgoX job with zero-filled columns and hands each calbasis, costcenter and costcentergroup group
 * to EcaCostSumFunction. The column lists built while widening are reused by buildSumTotal to add
 * cost-center-group subtotal rows. The scan must run before the widening, and the widening before
 * the subtotals, because each step reads collections that the previous one fills.
 */
package kd.macc.eca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 *描述:返回的结果集转化为按行多列呈现
 */
public class EcaCostSumResultRow implements IDataTransform {

    private final Log logger = LogFactory.getLog(EcaCostSumResultRow.class);
    //参数对象
    private EcaCostSumParam ecaCostSumParam;
    /**
     * Filled by bulidDynamicColumnMap. The key is "number / name / biztype" and the value holds
     * the generated column names, so the caller must pass a mutable map.
     */
    private Map<String,AddColsSumParam> paramMap;
    /**
     * Receives every costbehavior value seen in the input, including those of rows whose biztype
     * is neither SW nor SP.
     */
    private Set<String> behaviorSet;

    /**
     * Receives only "SW" or "SP"; dataSetXAddField reads it to decide which behavior columns to
     * add.
     */
    private Set<String> bizTypeSet;

    /**
     * Columns summed into subtotal rows. These lists only grow and are never cleared, so their
     * contents build up across doTransform calls on one instance.
     */
    private List<String> qtyAndAmtCols = new ArrayList<>(2);
    /**
     * Supplied by the caller and appended to by dataSetXAddField; the two generated names per
     * sub-element go here.
     */
    private List<String> qtyCols;
    /**
     * Id columns; a subtotal row takes a non-zero value found in its group.
     */
    private List<String> idCols = new ArrayList<>(2);
    /**
     * Supplied by the caller and appended to by dataSetXAddField, which adds totalamt,
     * alltotalamt, amount columns and behavior columns.
     */
    private List<String> amtCols;

    /**
     * Stores the references without copying them, so the later steps add entries to the caller's
     * own collections.
     */
    public EcaCostSumResultRow(EcaCostSumParam ecaCostSumParam
            ,Map<String,AddColsSumParam> paramMap
            ,Set<String> behaviorSet,Set<String> bizTypeSet
            ,List<String> qtyCols, List<String> amtCols){
        this.ecaCostSumParam = ecaCostSumParam;

        this.paramMap = paramMap;
        this.behaviorSet = behaviorSet;
        this.bizTypeSet = bizTypeSet;

        this.qtyCols = qtyCols;
        this.amtCols = amtCols;

    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // 过滤掉没有子要素的数据
        srcData = srcData.filter("subelement is not null and subelement > 0");
        // The copy is consumed by the scan, so srcData stays available as the AlgoX job input.
        DataSet srcDataCopy = srcData.copy();
        //构建动态列数据结构，为按行多列做准备
        bulidDynamicColumnMap(srcDataCopy);
        JobSession session = AlgoX.createSession("EcaCostSumResultRow_rMTDD");
        Input processingAllocInput = new DataSetInput(srcData);
        // The job input gets its extra columns and is grouped after this step. Each group
        // collapses into report rows built by EcaCostSumFunction, using the widened row meta.
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        //增加动态列
        dataSetX = dataSetXAddField(dataSetX);
        //按行多列
        dataSetX = dataSetX.groupBy(new String[]{"calbasis", "costcenter","costcentergroup"})
                .reduceGroup(new EcaCostSumFunction(dataSetX.getRowMeta(), ecaCostSumParam));
        //输出
        DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
        // The output id is taken before the job runs so the result can be read back once it has
        // been committed.
        String resultId = dataSetOutput.getId();
        dataSetX.output(dataSetOutput);
        // Runs the job and waits at most 60 minutes; readDataSet below relies on this commit
        // having finished.
        session.commit(60,TimeUnit.MINUTES);

        DataSet result = session.readDataSet(resultId);
        //去除不需要的列
        result = result.removeFields("subelement", "subelementname","subelementnumber", "costbehavior", "qty","amt","biztype");
        // When per-column totals are shown, the generated "total" columns take the place of sumqty
        // and sumamt.
        if (ecaCostSumParam.getShowSumQty()) {
            result = result.removeFields("sumqty", "sumamt");
        }
        //增加汇总行
        result = buildSumTotal(result);
        // Subtotal rows carry sumrow 1 and an empty costcenternumber, so they sort ahead of detail
        // rows within their calbasis and group.
        result = result.orderBy(new String[]{"calbasis asc", "ccgroupnumber asc","costcenternumber asc","sumrow desc"});

        return result;
    }

    /**
     * 汇总行计算
     */
    private DataSet buildSumTotal(DataSet result) {
        // Subtotals are built only when cost-center groups are shown; otherwise the rows pass
        // through unchanged.
        Boolean showccgroup = ecaCostSumParam.getShowCCGroup();
        if (showccgroup) {
            // The loaded text includes single quotes so that addField treats it as a string
            // literal expression rather than a field name.
            String sumStr = ResManager.loadKDString("'小计'", "EcaCostSumResultRow_0", "macc-eca", new Object[0]);
            //计算金额小计，用于构建基础数据结构
            DataSet sumDataSet = result.copy().groupBy(new String[]{"calbasis","currency","costcentergroup","ccgroupnumber"})
                    .sum("totalamt")
                    .sum("alltotalamt").finish()
                    .addField("0L", "costcenter")
                    .addField(sumStr, "costcentername")
                    .addField("''", "costcenternumber")
                    .addField("1", "sumrow")
                    .addField("''", "sourcetype")
                    .distinct();
            //金额数量各列小计
            for (String field : qtyAndAmtCols) {
                // Each column is summed in its own grouping and joined back on the four group
                // keys, because the base subtotal set only carries totalamt and alltotalamt.
                DataSet temp = result.copy().groupBy(new String[]{"calbasis","currency", "costcentergroup", "ccgroupnumber"}).sum(field).finish();
                sumDataSet = sumDataSet.join(temp)
                        .on("calbasis","calbasis")
                        .on("currency","currency")
                        .on("costcentergroup","costcentergroup")
                        .on("ccgroupnumber","ccgroupnumber")
                        .select(sumDataSet.getRowMeta().getFieldNames(), new String[]{field}).finish();
            }
            //id各列取非空值
            for (String field : idCols) {
                // Grouping with the id column and no aggregate yields distinct key and id pairs.
                // The filter drops the 0L defaults from widening, and the left join keeps groups
                // that have no real id, leaving the column null there.
                DataSet temp = result.copy().groupBy(new String[]{"calbasis","currency", "costcentergroup", "ccgroupnumber",field}).finish();
                temp = temp.filter(field + " is not null and " + field + " != 0");
                sumDataSet = sumDataSet.leftJoin(temp)
                        .on("calbasis","calbasis")
                        .on("currency","currency")
                        .on("costcentergroup","costcentergroup")
                        .on("ccgroupnumber","ccgroupnumber")
                        .select(sumDataSet.getRowMeta().getFieldNames(), new String[]{field}).finish();
            }

            // Selecting result's field names aligns the subtotal columns with the detail columns
            // for the union. Without cost centers, only the subtotal rows remain.
            Boolean showCostCenter = ecaCostSumParam.getShowCostCenter();
            if (showCostCenter) {
                result = result.union(sumDataSet.select(result.getRowMeta().getFieldNames()));
            } else {
                result = sumDataSet.select(result.getRowMeta().getFieldNames());
            }
        }
        return result;
    }

    /**
     * 增加动态列，金额/数量/是否含汇总数量列
     */
    private DataSetX dataSetXAddField(DataSetX dataSetX) {
        //金额合计加入金额列集合
        amtCols.add("totalamt");
        // These two are summed directly in buildSumTotal, so they are added to amtCols but not to
        // qtyAndAmtCols.
        amtCols.add("alltotalamt");
        // With an empty paramMap no sub-element or behavior columns are added; only the two totals
        // enter amtCols.
        if (paramMap.size() > 0){
            Boolean showsumqty = ecaCostSumParam.getShowSumQty();
            for (Map.Entry<String, AddColsSumParam> entry : paramMap.entrySet()) {
                //为多列补0
                String amtName = entry.getValue().getAmtName();
                String qtyName = entry.getValue().getQtyName();
                String idName = entry.getValue().getIdName();
                // Zero defaults let EcaCostSumFunction fill in only the columns a group actually
                // has. Other columns stay 0, and the id column stays 0L, which buildSumTotal
                // filters out.
                dataSetX = dataSetX.addFields(
                        new Field[]{new Field(amtName, DataType.BigDecimalType), new Field(qtyName, DataType.BigDecimalType)
                        ,new Field(idName, DataType.LongType)},
                        new Object[]{BigDecimal.ZERO, BigDecimal.ZERO ,0L});
                //金额数量各列加入集合
                qtyAndAmtCols.add(amtName);
                qtyAndAmtCols.add(qtyName);
                amtCols.add(amtName);
                qtyCols.add(qtyName);
                idCols.add(idName);
                // For example, A001amtsw gains A001amtswtotal and A001qtysw gains A001qtyswtotal.
                if (showsumqty){
                    dataSetX = dataSetX.addFields(
                            new Field[]{new Field(amtName + "total", DataType.BigDecimalType), new Field(qtyName + "total", DataType.BigDecimalType)},
                            new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
                    qtyAndAmtCols.add(amtName + "total");
                    qtyAndAmtCols.add(qtyName + "total");
                    amtCols.add(amtName + "total");
                    qtyCols.add(qtyName + "total");
                }
            }

            // One column is added per biz type and behavior, named costbehavior + biztype +
            // behavior. For example, SW with A gives costbehaviorswa, plus costbehaviorsumswa when
            // sum quantities are shown. These columns go only to amtCols.
            Boolean showbehavior = ecaCostSumParam.getShowBehavior();
            if (showbehavior) {
                if(bizTypeSet.contains("SW")){
                    if (showsumqty){
                        if (behaviorSet.contains("A")) {
                            dataSetX = dataSetX.addFields(
                                    new Field[]{new Field("costbehaviorswa", DataType.BigDecimalType), new Field("costbehaviorsumswa", DataType.BigDecimalType)},
                                    new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorswa");
                            qtyAndAmtCols.add("costbehaviorsumswa");
                            amtCols.add("costbehaviorswa");
                            amtCols.add("costbehaviorsumswa");
                        }

                        if (behaviorSet.contains("B")) {
                            dataSetX = dataSetX.addFields(
                                    new Field[]{new Field("costbehaviorswb", DataType.BigDecimalType), new Field("costbehaviorsumswb", DataType.BigDecimalType)},
                                    new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorswb");
                            qtyAndAmtCols.add("costbehaviorsumswb");
                            amtCols.add("costbehaviorswb");
                            amtCols.add("costbehaviorsumswb");
                        }
                    }else {
                        if (behaviorSet.contains("A")) {
                            dataSetX = dataSetX.addFields(
                                    new Field[]{new Field("costbehaviorswa", DataType.BigDecimalType)},
                                    new Object[]{BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorswa");
                            amtCols.add("costbehaviorswa");
                        }

                        if (behaviorSet.contains("B")) {
                            dataSetX = dataSetX.addFields(
                                    new Field[]{new Field("costbehaviorswb", DataType.BigDecimalType)},
                                    new Object[]{BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorswb");
                            amtCols.add("costbehaviorswb");
                        }
                    }
                }
                if(bizTypeSet.contains("SP")){
                    if (showsumqty){
                        if (behaviorSet.contains("A")) {
                            dataSetX = dataSetX.addFields(new Field[]{new Field("costbehaviorspa", DataType.BigDecimalType), new Field("costbehaviorsumspa", DataType.BigDecimalType)}
                                    , new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorspa");
                            qtyAndAmtCols.add("costbehaviorsumspa");
                            amtCols.add("costbehaviorspa");
                            amtCols.add("costbehaviorsumspa");
                        }

                        if (behaviorSet.contains("B")) {
                            dataSetX = dataSetX.addFields(new Field[]{new Field("costbehaviorspb", DataType.BigDecimalType), new Field("costbehaviorsumspb", DataType.BigDecimalType)}
                                    , new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorspb");
                            qtyAndAmtCols.add("costbehaviorsumspb");
                            amtCols.add("costbehaviorspb");
                            amtCols.add("costbehaviorsumspb");
                        }
                    }else {
                        if (behaviorSet.contains("A")) {
                            dataSetX = dataSetX.addFields(
                                    new Field[]{new Field("costbehaviorspa", DataType.BigDecimalType)},
                                    new Object[]{BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorspa");
                            amtCols.add("costbehaviorspa");
                        }

                        if (behaviorSet.contains("B")) {
                            dataSetX = dataSetX.addFields(
                                    new Field[]{new Field("costbehaviorspb", DataType.BigDecimalType)},
                                    new Object[]{BigDecimal.ZERO});
                            qtyAndAmtCols.add("costbehaviorspb");
                            amtCols.add("costbehaviorspb");
                        }
                    }
                }
            }
        }
        // Logs the biz types and column names that drive the added columns.
        logger.info("dataSetXAddField_bizTypeSet：" + bizTypeSet);
        logger.info("动态添加列：" + qtyAndAmtCols);
        return dataSetX;
    }


    /**
     * 构建动态列数据结构, 用于解决按行多列问题
     */
    private void bulidDynamicColumnMap(DataSet srcDataCopy) {
        // Grouping with finish and no aggregate gives one row per distinct sub-element, behavior
        // and biz type. The columns follow this number order only if the supplied map keeps
        // insertion order.
        srcDataCopy = srcDataCopy.groupBy(new String[]{"subelement", "subelementnumber", "subelementname", "costbehavior", "biztype"}).finish()
                .orderBy(new String[]{"subelementnumber asc"});
        Iterator<Row> iterator = srcDataCopy.iterator();
        //动态分摊列场景
        while (iterator.hasNext()) {
            Row next = iterator.next();
            // Recorded before the biz type check, so behaviors of skipped biz types also reach
            // behaviorSet.
            behaviorSet.add(next.getString("costbehavior"));

            String bizType = next.getString("biztype");
            if(!"SW".equals(bizType) && !"SP".equals(bizType)){//只处理SW和SP业务类型的数据
                continue;
            }
            bizTypeSet.add(next.getString("biztype"));
            String number = next.getString("subelementnumber");
            // Each character other than a letter, digit or space becomes "0". For example, "A-01"
            // with biztype SW gives A001qtysw, A001amtsw and A001idsw.
            String numberStr = number.replaceAll("[^A-Za-z0-9 ]", "0");

            String name = next.getString("subelementname");
            String bizTypeStr = next.getString("biztype");
            AddColsSumParam sumParam = new AddColsSumParam(numberStr + "qty" + bizTypeStr.toLowerCase()
                    , numberStr + "amt" + bizTypeStr.toLowerCase(), next.getString("costbehavior"),bizTypeStr
                    ,numberStr + "id" + bizTypeStr.toLowerCase());

            // The key omits costbehavior, so one sub-element with two behaviors under the same biz
            // type keeps only the later row's entry.
            paramMap.put(number + " / " + name + " / " + bizTypeStr, sumParam);
        }
        logger.info("bizTypeSet：" + bizTypeSet);
    }
}
