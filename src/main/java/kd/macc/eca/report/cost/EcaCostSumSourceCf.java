/*
 * Configures a cost summary report: it narrows the query to the user's choices, adds two row
 * transforms, and builds extra column groups for service work orders ("SW") and service projects
 * ("SP"). setupCtx must run first, because it loads the EcaCostSumParam that every later method
 * reads. getFixedFilter turns that parameter into fixed filters and also stores them back on it.
 * The transforms receive the same parameter object, and EcaCostSumResultRow also receives this
 * handler's paramMap, behaviorSet, bizTypeSet, qtyCols and amtCols instances. buildShowColumn
 * hides columns according to the parameter's flags, then reads bizTypeSet and paramMap to nest
 * quantity, amount and id columns under each service group.
 */
package kd.macc.eca.report.cost;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EcaCostSumSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(EcaCostSumSourceCf.class);
    /**
     * 需要隐藏的列
     */
    private Set<String> hideProps = Sets.newHashSet("currency", "costcenternumber","sumrow","sourcetype");
    /**
     * 需要隐藏的列 累计数量
     */
    private Set<String> showSumQtyhideProps = Sets.newHashSet("alltotalamt");
    /**
     * Cost center name and id columns, hidden in buildShowColumn when the parameter's
     * showCostCenter flag is false.
     */
    private Set<String> costCenterHideProps = Sets.newHashSet("costcentername", "costcenter");
    /**
     * Cost center group columns, hidden in buildShowColumn when showCCGroup is false.
     */
    private Set<String> costCenterGroupHideProps = Sets.newHashSet("costcentergroup", "ccgroupnumber");
    private EcaCostSumParam ecaCostSumParam;
    /**
     * Keyed by a caption of the form "number / name", with each value carrying a biz type and a
     * behavior. Being a LinkedHashMap, iteration follows insertion order, so the generated
     * sub-element columns appear in that same order. Nothing in this class puts entries into it.
     */
    private Map<String, AddColsSumParam> paramMap = new LinkedHashMap<>(64);
    /**
     * Neither set is filled in this class. bizTypeSet is read in buildShowColumn, so the "SW" and
     * "SP" groups appear only if it holds those codes by the time columns are built.
     */
    private Set<String> behaviorSet = new HashSet<>(2);
    private Set<String> bizTypeSet = new HashSet<>(2);

    /**
     * Used here only to be handed to EcaCostSumResultRow in transformResult.
     */
    private List<String> qtyCols = new ArrayList<>(2);
    private List<String> amtCols = new ArrayList<>(2);

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The looked-up parameter is used without a null check in every later method, so the
        // report context must already hold it under this class name.
        ecaCostSumParam = (EcaCostSumParam)ctx.getParam(EcaCostSumParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Appends to filters already on the context instead of replacing them, so filters set by
        // other code stay in force.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    /**
     * Builds one equality filter each for org, cost account, currency and period, then adds
     * optional filters only for parameters that are non-empty.
     */
    private List<QFilter> getFixedFilter() {
        logger.info("过滤条件构建");
        List<QFilter> commonFilters = new ArrayList<>(10);
        Long orgId = ecaCostSumParam.getOrgId();
        commonFilters.add(new QFilter("org", QCP.equals, orgId));
        Long costAccountId = ecaCostSumParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount", QCP.equals, costAccountId));
        Long currency = ecaCostSumParam.getCurrencyId();
        commonFilters.add(new QFilter("currency", QCP.equals, currency));
        Long periodId = ecaCostSumParam.getPeriodId();
        commonFilters.add(new QFilter("period", QCP.equals, periodId));
        Long costCenterGroupId = ecaCostSumParam.getCostCenterGroupId();
        // A cost center group is expanded into its member cost center ids. If the user also picked
        // cost centers, a second "costcenter" filter is added after it rather than merged with it.
        if (costCenterGroupId != null){
            List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupId);
            commonFilters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        }
        List<Long> costCenterIds = ecaCostSumParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            commonFilters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        }
        List<Long> projectNumberIds = ecaCostSumParam.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            commonFilters.add(new QFilter("costobject.projectnumber", QCP.in, projectNumberIds));
        }


        // The calculation range is a semicolon-separated list of source bill numbers; for example
        // "MO1;MO2" becomes an "in" filter on the two values MO1 and MO2.
        String calRange = ecaCostSumParam.getCalRange();
        if (!CadEmptyUtils.isEmpty(calRange)) {
            String[] calRangeValue = calRange.split(";");
            commonFilters.add(new QFilter("costobject.srcbillnumber", QCP.in, calRangeValue));
        }

        // The biz type string is comma-separated instead, so "SW,SP" yields an "in" filter on SW
        // and SP.
        String biztype = ecaCostSumParam.getBizType();
        if (!CadEmptyUtils.isEmpty(biztype)) {
            commonFilters.add(new QFilter("biztype", QCP.in, biztype.split(",")));
        }
        // Storing the list on the parameter lets both transforms, which receive this same
        // parameter, see the filters that were applied.
        ecaCostSumParam.setCommonFilters(commonFilters);
        return commonFilters;
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        ctx.logInfo(ResManager.loadKDString("处理数据块Union后数据","EcaCostSumSourceCf_0", "macc-eca"));
        // Runs on the data after the blocks are unioned, before the final data package; it gets
        // both the parameter and the context.
        transCollector.add(new HandleDataSumRptRow(ecaCostSumParam,ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("生成最终的数据包后，执行的数据转换");
        // Passes this handler's own collection instances, not new ones, so buildShowColumn later
        // reads bizTypeSet and paramMap through the same references.
        transCollector.add(new EcaCostSumResultRow(ecaCostSumParam,paramMap,behaviorSet,bizTypeSet,qtyCols,amtCols));
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {//构建报表列阶段进行排除显示
        logger.info("报表列显示设置");
        // Every column is cast to ReportColumn. Each of the four checks can only set hide to true,
        // so a column matching several sets is hidden once and no column is ever unhidden here.
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }

            if (!ecaCostSumParam.getShowSumQty() && showSumQtyhideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (!ecaCostSumParam.getShowCostCenter() && costCenterHideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (!ecaCostSumParam.getShowCCGroup() && costCenterGroupHideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
        }

        logger.info("buildShowColumn_bizTypeSet："+bizTypeSet);
        // Only "SW" and "SP" are handled; any other code in bizTypeSet adds no column group.
        if(bizTypeSet.size()>0){ //数据包存在服务的数据
            if(bizTypeSet.contains("SW")){
                logger.info("开始构建服务工单对应列");
                ReportColumnGroup swColumn = new ReportColumnGroup();
                swColumn.setCaption(new LocaleString(ResManager.loadKDString("服务工单","EcaCostSumSourceCf_1", "macc-eca")));
                swColumn.setFieldKey("swcolumn");
                List<AbstractReportColumn> swColumnChildren = swColumn.getChildren();
                // With behavior shown, variable ("A") columns are added before fixed ("B")
                // columns. Either call adds nothing if paramMap has no entries for that behavior.
                if(ecaCostSumParam.getShowBehavior()) { // 有可能数据包只存在固定成本
                    setColShowBehavior(swColumnChildren,"SW","A");
                    setColShowBehavior(swColumnChildren,"SW","B");
                }else {
                    setColUnShowBehavior(swColumnChildren,"SW");
                }
                cols.add(swColumn);
            }
            if(bizTypeSet.contains("SP")){
                logger.info("开始构建服务项目对应列");
                ReportColumnGroup spColumn = new ReportColumnGroup();
                spColumn.setCaption(new LocaleString(ResManager.loadKDString("服务项目","EcaCostSumSourceCf_2", "macc-eca")));
                spColumn.setFieldKey("spcolumn");
                List<AbstractReportColumn> spColumnChildren = spColumn.getChildren();
                if(ecaCostSumParam.getShowBehavior()) {
                    setColShowBehavior(spColumnChildren,"SP","A");
                    setColShowBehavior(spColumnChildren,"SP","B");
                }else {
                    setColUnShowBehavior(spColumnChildren,"SP");
                }
                cols.add(spColumn);
            }
        }



        // The column list, now carrying the appended groups, is passed to the interface's default
        // implementation, and its result is returned.
        return IReportDataHandle.super.buildShowColumn(cols, ctx);
    }

    /**
     * Adds one group per paramMap entry of the given biz type, ignoring behavior, and optionally
     * one cumulative group per entry. Example: key "A-01 / Labor" with biz type SW gives number
     * "A001", group "A001sw" with children "A001qtysw", "A001amtsw" and "A001idsw".
     */
    private void setColUnShowBehavior(List<AbstractReportColumn> swColumnChildren,String bizTypeFlag) {
        //子要素汇总列（未考虑成本性态）
        boolean showQty = ecaCostSumParam.getShowQty();
        for (Map.Entry<String, AddColsSumParam> entry : paramMap.entrySet()) {
            AddColsSumParam addColsSumParam = entry.getValue();
            String bizType = addColsSumParam.getBizType();
            if(!bizTypeFlag.equals(bizType)){
                continue;
            }
            String keyValue = entry.getKey();
            // Only the text before the first " / " forms the field key; the full key remains the
            // caption.
            String number = keyValue.split(" / ")[0];
            // 定义正则表达式，表示除字母数字空格之外的所有字符
            String regex = "[^A-Za-z0-9 ]";
            // 将特殊字符替换为0
            String numberStr = number.replaceAll(regex, "0");
            ReportColumnGroup subElementGroup = new ReportColumnGroup();
            subElementGroup.setFieldKey(numberStr + bizType.toLowerCase());
            subElementGroup.setCaption(new LocaleString(keyValue));
            subElementGroup.setHideSingleColumnRow(false);
            List<AbstractReportColumn> children = subElementGroup.getChildren();
            setQtyCol(numberStr+"qty"+ bizType.toLowerCase(), children, showQty);
            setAmtCol(numberStr +"amt"+ bizType.toLowerCase() ,children, true);
            setIdCol(numberStr +"id"+ bizType.toLowerCase() ,children);
            swColumnChildren.add(subElementGroup);
        }
        // The cumulative pass repeats the same filtering, so for "A001" under SW it adds group
        // "A001totalsw" with "A001qtyswtotal" and "A001amtswtotal", and no id column.
        if (ecaCostSumParam.getShowSumQty()) {
            //子要素累计列（未考虑成本性态）
            for (Map.Entry<String, AddColsSumParam> entry : paramMap.entrySet()) {
                AddColsSumParam addColsSumParam = entry.getValue();
                String bizType = addColsSumParam.getBizType();
                if(!bizTypeFlag.equals(bizType)){
                    continue;
                }
                String keyValue = entry.getKey();
                String number = keyValue.split(" / ")[0];
                // 定义正则表达式，表示除字母数字空格之外的所有字符
                String regex = "[^A-Za-z0-9 ]";
                // 将特殊字符替换为0
                String numberStr = number.replaceAll(regex, "0");
                ReportColumnGroup subElementSumGroup = new ReportColumnGroup();
                subElementSumGroup.setFieldKey(numberStr + "total"+ bizType.toLowerCase());
                subElementSumGroup.setCaption(new LocaleString(String.format(ResManager.loadKDString("累计 %s", "EcaCostSumSourceCf_3", "macc-eca"), keyValue)));
                subElementSumGroup.setHideSingleColumnRow(false);
                List<AbstractReportColumn> sumChildren = subElementSumGroup.getChildren();
                setQtyCol(numberStr+"qty"+ bizType.toLowerCase()+ "total", sumChildren, showQty);
                setAmtCol(numberStr +"amt"+ bizType.toLowerCase()+ "total", sumChildren, true);
                swColumnChildren.add(subElementSumGroup);
            }
        }
    }

    /**
     * Like setColUnShowBehavior, but it also filters entries by behavior ("A" variable, "B" fixed)
     * and adds subtotal groups for the behavior. The sub-element field keys do not include the
     * behavior, so they match those built by setColUnShowBehavior.
     */
    private void setColShowBehavior(List<AbstractReportColumn> swColumnChildren, String bizTypeFlag, String behaviorFlag) {
        boolean showQty = ecaCostSumParam.getShowQty();
        String name = ResManager.loadKDString("变动成本合计","EcaCostSumSourceCf_4", "macc-eca");
        String sumName=ResManager.loadKDString("累计变动成本合计","EcaCostSumSourceCf_5", "macc-eca");
        if("B".equals(behaviorFlag)){
            name=ResManager.loadKDString("固定成本合计","EcaCostSumSourceCf_6", "macc-eca");
            sumName=ResManager.loadKDString("累计固定成本合计","EcaCostSumSourceCf_7", "macc-eca");
        }
        // For example, "SP" and "B" give "spb", which makes the field keys "behaviorspb" and
        // "costbehaviorspb".
        String keyStr=bizTypeFlag.toLowerCase()+behaviorFlag.toLowerCase();
        Boolean isBehavior=false;

        //子要素汇总列
        for (Map.Entry<String, AddColsSumParam> entry : paramMap.entrySet()) {
            AddColsSumParam addColsSumParam = entry.getValue();
            String bizType = addColsSumParam.getBizType();
            if(!bizTypeFlag.equals(bizType)){
                continue;
            }
            String behavior = addColsSumParam.getBehavior();
            if(!behaviorFlag.equals(behavior)){
                continue;
            }
            isBehavior=true;
            String keyValue = entry.getKey();
            String number = keyValue.split(" / ")[0];
            // 定义正则表达式，表示除字母数字空格之外的所有字符
            String regex = "[^A-Za-z0-9 ]";
            // 将特殊字符替换为0
            String numberStr = number.replaceAll(regex, "0");
            ReportColumnGroup subElementGroup = new ReportColumnGroup();
            subElementGroup.setFieldKey(numberStr +bizType.toLowerCase());
            subElementGroup.setCaption(new LocaleString(keyValue));
            subElementGroup.setHideSingleColumnRow(false);
            List<AbstractReportColumn> children = subElementGroup.getChildren();
            setQtyCol(numberStr +"qty"+ bizType.toLowerCase(), children, showQty);
            setAmtCol(numberStr +"amt"+ bizType.toLowerCase() ,children, true);
            setIdCol(numberStr+"id"+ bizType.toLowerCase(),children);
            swColumnChildren.add(subElementGroup);
        }
        // The behavior subtotal and everything cumulative are added only when at least one entry
        // matched both the biz type and the behavior, so an empty behavior gets no stray total
        // column.
        if (isBehavior){
            //子要素成本性态合计列
            ReportColumnGroup behaviorGroup = new ReportColumnGroup();
            behaviorGroup.setFieldKey("behavior"+keyStr);
            behaviorGroup.setCaption(new LocaleString(name));
            behaviorGroup.setHideSingleColumnRow(false);
            List<AbstractReportColumn> children = behaviorGroup.getChildren();
            // Subtotal amounts are created with isLink false, so unlike the per-element amounts
            // they are not hyperlinks.
            setAmtCol("costbehavior"+keyStr,children, false);
            swColumnChildren.add(behaviorGroup);
            // The cumulative per-element groups are added first and the cumulative behavior total
            // last, after all the period groups.
            if(ecaCostSumParam.getShowSumQty()){
                //累计子要素汇总列
                for (Map.Entry<String, AddColsSumParam> entry : paramMap.entrySet()) {
                    AddColsSumParam addColsSumParam = entry.getValue();
                    String bizType = addColsSumParam.getBizType();
                    if(!bizTypeFlag.equals(bizType)){
                        continue;
                    }
                    String behavior = addColsSumParam.getBehavior();
                    if(!behaviorFlag.equals(behavior)){
                        continue;
                    }
                    String keyValue = entry.getKey();
                    String number = keyValue.split(" / ")[0];
                    // 定义正则表达式，表示除字母数字空格之外的所有字符
                    String regex = "[^A-Za-z0-9 ]";
                    // 将特殊字符替换为0
                    String numberStr = number.replaceAll(regex, "0");
                    ReportColumnGroup subElementSumGroup = new ReportColumnGroup();
                    subElementSumGroup.setFieldKey(numberStr+"total"+ bizType.toLowerCase());
                    subElementSumGroup.setCaption(new LocaleString(String.format(ResManager.loadKDString("累计 %s", "EcaCostSumSourceCf_3", "macc-eca"), keyValue)));
                    subElementSumGroup.setHideSingleColumnRow(false);
                    List<AbstractReportColumn> sumChildren = subElementSumGroup.getChildren();
                    setQtyCol(numberStr+"qty"+ bizType.toLowerCase()+"total", sumChildren, showQty);
                    setAmtCol(numberStr +"amt"+ bizType.toLowerCase()+"total", sumChildren, true);
                    swColumnChildren.add(subElementSumGroup);
                }


                //累计子要素成本性态合计列
                ReportColumnGroup behaviorSumGroup = new ReportColumnGroup();
                // For "SW" and "A" this gives group "behaviorsumswa" holding amount
                // "costbehaviorsumswa".
                behaviorSumGroup.setFieldKey("behaviorsum" + keyStr);
                behaviorSumGroup.setCaption(new LocaleString(sumName));
                behaviorSumGroup.setHideSingleColumnRow(false);
                List<AbstractReportColumn> sumChildren = behaviorSumGroup.getChildren();
                setAmtCol("costbehaviorsum"+keyStr,sumChildren, false);
                swColumnChildren.add(behaviorSumGroup);
            }
        }
    }

    /**
     * Adds a decimal column that is always hidden, so it keeps the sub-element id in the row
     * without displaying it.
     */
    private void setIdCol(String fieldKey, List<AbstractReportColumn> children) {
        ReportColumn idCol = new ReportColumn();
        idCol.setCaption(new LocaleString(ResManager.loadKDString("id", "EcaCostSumSourceCf_8", "macc-eca")));
        idCol.setWidth(new LocaleString("150px"));
        idCol.setFieldKey(fieldKey);
        idCol.setFieldType("decimal");
        idCol.setNoDisplayScaleZero(false);
        idCol.setZeroShow(false);
        idCol.setHideSingleColumnRow(false);
        idCol.setHide(true);
        children.add(idCol);
    }

    /**
     * The quantity column is always a hyperlink; showQty only decides whether it is visible. A
     * null showQty would fail when unboxed.
     */
    private void setQtyCol(String fieldKey, List<AbstractReportColumn> children, Boolean showQty) {
        ReportColumn qtyCol = new ReportColumn();
        qtyCol.setCaption(new LocaleString(ResManager.loadKDString("数量 ", "EcaCostSumSourceCf_9", "macc-eca")));
        qtyCol.setWidth(new LocaleString("150px"));
        qtyCol.setFieldKey(fieldKey);
        qtyCol.setFieldType("qty");
        qtyCol.setNoDisplayScaleZero(false);
        qtyCol.setZeroShow(false);
        qtyCol.setHideSingleColumnRow(false);
        qtyCol.setHyperlink(true);
        qtyCol.setHide(!showQty);
        children.add(qtyCol);
    }

    /**
     * Every amount column takes its currency from the "currency" field. That column is in
     * hideProps, so it stays in the data while its own column is hidden.
     */
    private void setAmtCol(String fieldKey, List<AbstractReportColumn> children, Boolean isLink) {
        ReportColumn amtCol = new ReportColumn();
        amtCol.setCaption(new LocaleString(ResManager.loadKDString("金额", "EcaCostSumSourceCf_10", "macc-eca")));
        amtCol.setWidth(new LocaleString("150px"));
        amtCol.setFieldKey(fieldKey);
        amtCol.setFieldType("amount");
        amtCol.setZeroShow(false);
        if (isLink){
            amtCol.setHyperlink(true);
        }
        amtCol.setNoDisplayScaleZero(false);
        amtCol.setHideSingleColumnRow(false);
        amtCol.setCurrencyField("currency");
        children.add(amtCol);
    }


}
