/*
 * Folds the rows of one reduce group into one output row for each combination of calbasis,
 * costcentergroup and costcenter. Each row's amount and quantity go into columns whose names are
 * built from its subelement number and business type. reduce first buckets the incoming rows by
 * that key and folds every row of a bucket into the bucket's first row. It then writes the amount
 * totals, adds cumulative and cost-behavior columns when the parameter flags ask for them, and
 * emits the folded rows. Because input rows are reused as output, the source layout must already
 * hold every derived column name that getFieldIndex has to resolve.
 */
package kd.macc.eca.report.cost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.eca.common.util.BigDecimalUtil;

public class EcaCostSumFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Returned as the result layout and used to read the grouping and behavior fields; since the
     * emitted rows are input rows, it has to describe them as well.
     */
    private RowMeta rowMeta;

    /**
     * Report options; only the behavior and cumulative flags are read here.
     */
    private EcaCostSumParam ecaCostSumParam;

    public EcaCostSumFunction(RowMeta rowMeta, EcaCostSumParam ecaCostSumParam) {
        this.rowMeta = rowMeta;
        this.ecaCostSumParam = ecaCostSumParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Both flags are unboxed in the if conditions below, so they must be non-null when reduce
        // runs.
        Boolean showbehavior = this.ecaCostSumParam.getShowBehavior();
        Boolean showsumqty = this.ecaCostSumParam.getShowSumQty();
        // Filled only after every bucket is folded, so no row is emitted while the buckets are
        // still changing.
        List<RowX> targetRows = new ArrayList<>(16);

        // 按核算维度、成本中心分组、成本中心分组行
        Map<String, List<RowX>> rowMap = new HashMap<>(16);
        Iterator<RowX> iterator = iterable.iterator();
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            String calbasis = row.getString(rowMeta.getFieldIndex("calbasis"));
            String costCenterGroup = row.getString(rowMeta.getFieldIndex("costcentergroup"));
            Long costCenter = row.getLong(rowMeta.getFieldIndex("costcenter"));
            // For example, calbasis X, group G and center 5 give the key X@G@5; a null part
            // becomes the text null, so rows that are null in the same position share a bucket.
            String key = calbasis + "@" + costCenterGroup + "@" + costCenter;
            rowMap.computeIfAbsent(key, s -> new ArrayList<RowX>()).add(row);
        }

        // HashMap iteration gives no set order, so the output row order need not follow the input
        // order.
        for (Map.Entry<String, List<RowX>> entry : rowMap.entrySet()) {

            List<RowX> rowXList = entry.getValue();
            // The first row of the group is reused as the output row, and each row adds to its
            // columns.
            RowX row = rowXList.get(0);
            // totalAmt sums this bucket's current amounts; allTotalAmt sums the cumulative amounts
            // and stays zero unless showsumqty is set.
            BigDecimal totalAmt = BigDecimal.ZERO;
            BigDecimal allTotalAmt = BigDecimal.ZERO;

            for (RowX rowX : rowXList) {

                String number = rowX.getString(rowMeta.getFieldIndex("subelementnumber"));

                String bizType = rowX.getString(rowMeta.getFieldIndex("biztype"));

                String sourceType = rowX.getString(rowMeta.getFieldIndex("sourcetype"));

                // Only source type "C" contributes quantity and amount. Other rows add zero to
                // their columns.
                boolean isCurrentType = "C".equals(sourceType);

                // Characters other than letters, digits and spaces become 0, so the number can
                // form part of a column name: 01.02 becomes 01002. Numbers that differ only in
                // such characters therefore share the same columns.
                String numberStr = number.replaceAll("[^A-Za-z0-9 ]", "0");
                BigDecimal qty = isCurrentType ? BigDecimalUtil
                        .getOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("qty"))) : BigDecimal.ZERO;
                BigDecimal amt = isCurrentType ? BigDecimalUtil
                        .getOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("amt"))) : BigDecimal.ZERO;
                Long id = rowX.getLong(getSourceRowMeta().getFieldIndex("subelement"));

                // 按要素设置金额、数量
                int indexAmt = getSourceRowMeta().getFieldIndex(numberStr + "amt" + bizType.toLowerCase());
                // With number 01.02 and biztype SW this resolves the column 01002amtsw. The
                // column's value, or zero when it is null, plus this row's amt is written back, so
                // several rows of one element accumulate.
                row.set(indexAmt, BigDecimalUtil.getOrZero(row.getBigDecimal(indexAmt)).add(amt));
                int indexQty = getSourceRowMeta().getFieldIndex(numberStr + "qty" + bizType.toLowerCase());
                row.set(indexQty, BigDecimalUtil.getOrZero(row.getBigDecimal(indexQty)).add(qty));
                // The id is overwritten rather than summed, so the last row of an element in the
                // bucket decides it.
                row.set(getSourceRowMeta().getFieldIndex(numberStr + "id" + bizType.toLowerCase()), id);
                totalAmt = totalAmt.add(amt);

                // These remain zero when cumulative display is off, and the behavior sums below
                // are only touched when it is on.
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumAmt = BigDecimal.ZERO;
                if (showsumqty) {
                    // Unlike qty and amt, the cumulative values are read whatever the source type
                    // is.
                    sumQty = BigDecimalUtil
                            .getOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("sumqty")));
                    sumAmt = BigDecimalUtil
                            .getOrZero(rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("sumamt")));
                    // Following the earlier example, this is 01002qtyswtotal, and the amount
                    // column is 01002amtswtotal.
                    int indexSumQty = getSourceRowMeta().getFieldIndex(numberStr + "qty" + bizType.toLowerCase() + "total");
                    row.set(indexSumQty, BigDecimalUtil.getOrZero(row.getBigDecimal(indexSumQty)).add(sumQty));
                    int indexSumAmt = getSourceRowMeta().getFieldIndex(numberStr + "amt" + bizType.toLowerCase() + "total");
                    row.set(indexSumAmt, BigDecimalUtil.getOrZero(row.getBigDecimal(indexSumAmt)).add(sumAmt));
                    allTotalAmt = allTotalAmt.add(sumAmt);
                }

                // Only biztype SW or SP combined with behavior A or B touches a behavior column;
                // any other combination leaves them all unchanged.
                if (showbehavior) {
                    String behavior = rowX.getString(rowMeta.getFieldIndex("costbehavior"));
                    // For SW, amt goes to costbehaviorswa or costbehaviorswb, and with cumulative
                    // display on, sumAmt also goes to costbehaviorsumswa or costbehaviorsumswb.
                    if ("SW".equals(bizType)) {
                        if (showsumqty) {
                            if ("A".equals(behavior)) {
                                int indexSwA = getSourceRowMeta().getFieldIndex("costbehaviorswa");
                                BigDecimal amtSwA = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSwA));
                                row.set(indexSwA, amtSwA.add(amt));
                                int indexSwsumA = getSourceRowMeta().getFieldIndex("costbehaviorsumswa");
                                BigDecimal amtSwsumA = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSwsumA));
                                row.set(indexSwsumA, amtSwsumA.add(sumAmt));
                            }
                            if ("B".equals(behavior)) {
                                int indexSwB = getSourceRowMeta().getFieldIndex("costbehaviorswb");
                                BigDecimal amtSwB = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSwB));
                                row.set(indexSwB, amtSwB.add(amt));
                                int indexSwsumB = getSourceRowMeta().getFieldIndex("costbehaviorsumswb");
                                BigDecimal amtSwsumB = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSwsumB));
                                row.set(indexSwsumB, amtSwsumB.add(sumAmt));
                            }
                        } else {
                            if ("A".equals(behavior)) {
                                int indexSwA = getSourceRowMeta().getFieldIndex("costbehaviorswa");
                                BigDecimal amtSwA = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSwA));
                                row.set(indexSwA, amtSwA.add(amt));
                            }
                            if ("B".equals(behavior)) {
                                int indexSwB = getSourceRowMeta().getFieldIndex("costbehaviorswb");
                                BigDecimal amtSwB = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSwB));
                                row.set(indexSwB, amtSwB.add(amt));
                            }
                        }
                    }
                    // SP mirrors the SW branch, using the costbehaviorsp and costbehaviorsumsp
                    // columns.
                    if ("SP".equals(bizType)) {
                        if (showsumqty) {
                            if ("A".equals(behavior)) {
                                int indexSpA = getSourceRowMeta().getFieldIndex("costbehaviorspa");
                                BigDecimal amtSpA = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSpA));
                                row.set(indexSpA, amtSpA.add(amt));
                                int indexSpsumA = getSourceRowMeta().getFieldIndex("costbehaviorsumspa");
                                BigDecimal amtSpsumA = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSpsumA));
                                row.set(indexSpsumA, amtSpsumA.add(sumAmt));
                            }
                            if ("B".equals(behavior)) {
                                int indexSpB = getSourceRowMeta().getFieldIndex("costbehaviorspb");
                                BigDecimal amtSpB = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSpB));
                                row.set(indexSpB, amtSpB.add(amt));
                                int indexSpsumB = getSourceRowMeta().getFieldIndex("costbehaviorsumspb");
                                BigDecimal amtSpsumB = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSpsumB));
                                row.set(indexSpsumB, amtSpsumB.add(sumAmt));
                            }
                        } else {
                            if ("A".equals(behavior)) {
                                int indexSpA = getSourceRowMeta().getFieldIndex("costbehaviorspa");
                                BigDecimal amtSpA = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSpA));
                                row.set(indexSpA, amtSpA.add(amt));
                            }
                            if ("B".equals(behavior)) {
                                int indexSpB = getSourceRowMeta().getFieldIndex("costbehaviorspb");
                                BigDecimal amtSpB = BigDecimalUtil.getOrZero(row.getBigDecimal(indexSpB));
                                row.set(indexSpB, amtSpB.add(amt));
                            }
                        }
                    }
                }
            }
            // 设置总金额
            row.set(getSourceRowMeta().getFieldIndex("totalamt"), totalAmt);
            // This is written even when cumulative display is off, in which case it is zero.
            row.set(getSourceRowMeta().getFieldIndex("alltotalamt"), allTotalAmt);
            targetRows.add(row);
        }

        // Each bucket yields exactly one row, so the output count equals the number of distinct
        // keys.
        for (RowX row : targetRows) {
            collector.collect(row);
        }
    }
}
