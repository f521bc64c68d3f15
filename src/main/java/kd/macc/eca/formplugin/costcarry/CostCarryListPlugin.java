/*
 * List page for cost carry bills. It fixes the sort order and opens any bill from the list
 * read-only. It handles the trackup button by grouping the selected rows' source ids by bill type
 * and opening one link-query list per type. It rebuilds the period filter with the cost account's
 * current, next and previous periods. It then picks the default period from how the list was
 * opened and stores that default in the page cache.
 */
package kd.macc.eca.formplugin.costcarry;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 成本结转单 Plugin
 */
public class CostCarryListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     * Registered as a click listener in registerListener and matched against the operation key in
     * afterDoOperation.
     */
    private static final String TRACKUP = "trackup"; //按钮标识-上查

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TRACKUP);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the sort order is set here; the filters carried by the event are left as they
        // arrive.
        e.setOrderBy("period,costcenter.name,billtype,srcbillno");
    }

    @Override
    protected String getBillEntityId() {
        // The entity id comes from the list model's entity type, so it follows whatever entity
        // this list is bound to.
        return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Every bill opened from this list is shown in VIEW status, so it cannot be edited from
        // here.
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The base class handles the operation first; the trace runs only for the trackup key.
        if(TRACKUP.equals(afterDoOperationEventArgs.getOperateKey())) {
            trackUp();
        }
    }

    //按钮上查：成本结转单记录上查到源单
    private void trackUp() {
        // The organisation is checked before the selection; each failed check shows a tip and
        // stops, so no query runs.
        List<Object> orgIds = this.getOrgCache();
        if (CadEmptyUtils.isEmpty(orgIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请确认核算组织。", "CostCarryListPlugin_0", "macc-eca", new Object[0]));
        }else{
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CadEmptyUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要上查的数据。", "CostCarryListPlugin_1", "macc-eca", new Object[0]));
            }else{
                Object[] pkIds = selectedRows.getPrimaryKeyValues();
                QFilter[] filters = {new QFilter("id", "in", pkIds)};
                // One query reads billtype and srcbillid for all selected primary keys.
                DynamicObjectCollection costCarrys = QueryServiceHelper.query("eca_costcarrybill","billtype,srcbillid",filters);
                Map<String,List<Long>> srcInfos = new HashMap<>(costCarrys.size());
                //根据不同类型，记录源单id列表
                costCarrys.forEach(p -> {
                    String billType = p.getString("billtype");
                    List<Long> values = srcInfos.get(billType);
                    if(values == null){
                        values = new ArrayList<>(1);
                    }
                    values.add(p.getLong("srcbillid"));
                    srcInfos.put(billType,values);
                });
                // The map is empty only when the query returned no rows for the selected keys.
                if(srcInfos.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("没有下查的成本结转单。", "CostCarryListPlugin_2", "macc-eca", new Object[0]));
                }else{
                    // Each bill type gets its own list tab holding all of its source ids.
                    for(Map.Entry<String, List<Long>>  srcInfo : srcInfos.entrySet()){
                        showBillByPkId(srcInfo.getKey(),srcInfo.getValue());
                    }
                }
            }
        }
    }

    /**
     * 计期
     * @param commonFilterColumn
     * @param costAccoutId
     */
    @Override
    protected void resetPeriod(CommonFilterColumn commonFilterColumn,String costAccoutId ) {
        // The column's own item list is cleared in place before the new items are set.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // An empty cost account id leaves 0, and the period lookup then runs for account 0.
        Long costAccout = 0L;
        if(StringUtils.isNotEmpty(costAccoutId)){
            costAccout = Long.parseLong(costAccoutId);
        }
        // The result is kept in the comboItems field rather than a local, and an empty result
        // leaves the cleared column with no default.
        comboItems = this.getPeriodComboItemsByCostAccount(costAccout);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        dealSelectVal(comboItems,commonFilterColumn);
        commonFilterColumn.setComboItems(comboItems);
        // The first item is the current period, because getPeriodComboItemsByCostAccount always
        // adds it first.
        String defVal = comboItems.get(0).getValue();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //是否列表联查
        boolean linkQuery = false;
        // If the show parameter is not a ListShowParameter the cast throws; the error is logged
        // and linkQuery stays false.
        try{
            LinkQueryPkIdCollection linkQueryPkIdCollection = ((ListShowParameter)formShowParameter).getLinkQueryPkIdCollection();
            linkQuery = !CadEmptyUtils.isEmpty(linkQueryPkIdCollection);
        }catch (Exception e){
            logger.error("getLinkQueryPkIdCollection error -> {}",e.getMessage());
        }
        // When opened by a link query, the default is blanked so no period is preselected.
        if(linkQuery){
            defVal = "";

        }else {
            //超链接穿透时使用传入的期间
            String source = formShowParameter.getCustomParam("source");
            if("HyperLink".equals(source)){
                // Concatenating with an empty string turns a missing parameter into the text
                // "null", which is why that text is rejected along with empty values.
                String period = formShowParameter.getCustomParam("period") + "";
                if(!CadEmptyUtils.isEmpty(period) && !"null".equals(period)){
                    defVal = period;
                }
            }
        }
        commonFilterColumn.setDefaultValue(defVal);
        // The chosen default is also cached under "period" for later reads on this page.
        this.getPageCache().put("period", defVal);
    }

    /**
     * 构建 计期 下拉项
     * @param costAccountId
     */
    protected List<ComboItem> getPeriodComboItemsByCostAccount(Long costAccountId) {
        // Items are added as current, next and previous, stopping at the first missing period, so
        // without a next period the previous one is not added either.
        List<ComboItem> resultComboItems = new ArrayList<>();
        //当前账期
        DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (curPeriod == null) {
            return resultComboItems;
        }
        addCombItem(resultComboItems, null, curPeriod);
        //下一账期
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(curPeriod.getPkValue());
        if (nextPeriod == null) {
            return resultComboItems;
        }
        addCombItem(resultComboItems, null, nextPeriod);
        //上一账期
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());
        if (prePeriod == null) {
            return resultComboItems;
        }
        addCombItem(resultComboItems, null, prePeriod);

        return resultComboItems;
    }

    private void addCombItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
        if (null == period) {
            return;
        }
        ComboItem item = new ComboItem();
        String periodId = period.getString("id");
        // The callers in this class pass a null caption, so the period name is used.
        if (kd.bos.util.StringUtils.isEmpty(caption)) {
            item.setCaption(new LocaleString(period.getString("name")));
        } else {
            item.setCaption(new LocaleString(caption));
        }
        // The value is the period id as a string, which is what setDefaultValue and the page cache
        // receive.
        item.setValue(periodId);
        periodComboItems.add(item);
    }

    //展示 pkId 对应的单据信息
    private void showBillByPkId(String formId, List<Long> pkIds) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        // Only aca_matalloc gets its own caption; other bill types keep the default title.
        if("aca_matalloc".equals(formId)) {
            param.setCaption(ResManager.loadKDString("材料耗用归集", "CostCarryListPlugin_3", "macc-eca", new Object[0]));
        }
        param.setBillFormId(formId);
        param.setCustomParam("sqlQuery", "true");
        param.setCustomParam("isShowTitle", "true");
        // Each source id is added as a link-query key, so the opened list shows only those bills.
        pkIds.forEach(t -> {
            param.addLinkQueryPkId(t);
        });
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
