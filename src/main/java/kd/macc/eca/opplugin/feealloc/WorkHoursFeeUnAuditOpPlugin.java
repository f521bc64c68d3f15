/*
 * Controls the unaudit of work-hours fee bills and removes the cost carry bills built from them.
 * The validator first requires a cost account and a period. It then requires that period to be the
 * account's current period. Last, it requires that no eca_costcarrybill sourced from the bill has
 * a voucher number. Inside the operation transaction, beginOperationTransaction then deletes every
 * eca_costcarrybill whose srcbillid is one of the bills being processed. Two private helpers read
 * field names from entity metadata.
 */
package kd.macc.eca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 工时费用 反审核
 */
public class WorkHoursFeeUnAuditOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields feed the validator, which needs costaccount, period and billno. The id is
        // read again in the transaction step.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("costcenter");
        fieldKeys.add("role");
        fieldKeys.add("resource");
        fieldKeys.add("trade");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractValidator abstractValidator = new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    // Unlike delete, a missing cost account or period is an error here. Each
                    // failed check continues, so a bill gets one message from this group.
                    DynamicObject costaccount = data.getDynamicObject("costaccount");
                    DynamicObject period = data.getDynamicObject("period");
                    String billno = data.getString("billno");
                    if (costaccount == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本账簿”。", "WorkHoursFeeUnAuditOpPlugin_0", "macc-eca"));
                        continue;
                    }
                    if (period == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写期间字段,并检查当前账簿是否维护当前期间。", "WorkHoursFeeUnAuditOpPlugin_1", "macc-eca"));
                        continue;
                    }
                    DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                    if (currentperiod == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("未找到账簿的当前期间，检查当前账簿是否维护当前期间。", "WorkHoursFeeUnAuditOpPlugin_2", "macc-eca"));
                        continue;
                    } else if (Long.compare(currentperiod.getLong("id"), period.getLong("id")) != 0) {
                        // Messages from this validator that name a bill include its billno, so a
                        // batch unaudit shows which bill failed.
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”数据的“期间”不是当前期间，只允许查看，不能修改。", "WorkHoursFeeUnAuditOpPlugin_3", "macc-eca"), billno));
                        continue;
                    }

                    // A carry bill counts as vouchered when its srcbillid equals this bill's id
                    // and its vouchernum is not equal to a single space. One such row is enough to
                    // block the unaudit.
                    long id = data.getLong("id");
                    QFilter sourceIdQf = new QFilter("srcbillid", "=", id);
                    QFilter vouchernumQf = new QFilter("vouchernum", "!=", " ");
                    boolean exists = QueryServiceHelper.exists("eca_costcarrybill", new QFilter[]{sourceIdQf, vouchernumQf});
                    if (exists) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据“%s”数据的“成本结转单”已经生成凭证，无法反审核。", "WorkHoursFeeUnAuditOpPlugin_4", "macc-eca"), billno));
                    }
                }
            }
        };
        e.getValidators().add(abstractValidator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs after validation, with the base behaviour called first. Its deletion runs inside
        // the same operation transaction as the status change.
        super.beginOperationTransaction(e);
        ArrayList<Long> idList = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no data entities there is nothing to delete, so the method returns before building
        // a filter.
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            idList.add(id);
        }
        // The size check means an empty "in" filter is never sent.
        if (idList.size() > 0) {
            // One delete covers every bill in the batch by matching srcbillid against all
            // collected ids.
            QFilter qFilter = new QFilter("srcbillid", "in", idList);
            //删除以本次单据为来源的“成本结转单”数据
            DeleteServiceHelper.delete("eca_costcarrybill", new QFilter[]{qFilter});

        }
    }

    /**
     * Returns the field keys of the named entity type, read from the metadata cache.
     */
    private Set<String> getPropertys(String entryName) {
        return EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
    }


    /**
     * Gathers filter fields whose full name starts with the given entry key, keeping only the part
     * before the first dot. For example, "material.number" becomes "material", while "qty" stays
     * "qty". The set removes duplicates, so several sub-fields of one base field give one name.
     */
    private Set<String> getEntryPropertys(String entryName, String entry) {
        Set<String> dateFields = new HashSet<>();

        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);

        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith(entry)) {

                String fieldName = transField.getFieldName();
                dateFields.add(fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName);
            }
        }
        return dateFields;
    }
}
