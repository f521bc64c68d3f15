/*
 * Runs the audit of work-hours rate bills: it loads every header and entry field, registers the
 * save and effect validators, and inside the operation transaction reconciles each bill with the
 * copy that getRecentDataByUnAudit returns for it. When the org has effect control on, a copy with
 * no differences is queued for deletion and a copy with differences gets its entries rewritten.
 * Each bill's effect date, expiry date, audit date and auditor are then filled. getEffectDate
 * reads stored bills, including a queued copy, to choose the effect date, so the batch delete and
 * save run only after the loop.
 */
package kd.macc.eca.opplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.BaseDataCompareDiffHelper;
import kd.macc.eca.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.DateUtils;

public class WorkHoursRateAuditOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(WorkHoursRateAuditOpPlugin.class);
    /**
     * Header fields, then entry fields, that recentDataDiffResult compares between a bill and its
     * unaudit copy; the length of entryFile also fixes how many "@" parts createModifyData accepts
     * in a diff key.
     */
    private static final String[] billFile = new String[]{"org", "costaccount","costcenter", "subelement", "workhoursunit", "qty", "trade", "role", "resource"};
    private static final String[] entryFile = new String[]{"entrysubelement", "stdrate", "amount"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adding every header field key and every entry field name lets the transaction step read
        // any field of the bill without a reload.
        fieldKeys.addAll(this.getPropertys("eca_workhoursrate"));
        fieldKeys.addAll(this.getEntryPropertys("eca_workhoursrate", "entryentity"));
    }

    /**
     * 扩展该方法，用于向operation添加自己的校验规则
     *
     * @param e the event object
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new WorkHoursRateSaveValidate());
        e.getValidators().add(new WorkHoursRateEffectValidate());
    }

    /**
     * 审核时处理最近一次反审核的数据（无差异则删除，有差异则更新分录），并补齐生效日期、失效日期及审核信息
     *
     * @param e the event object
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The ids of the bills being audited are the keys used to look up their unaudit copies in
        // the returned map.
        Set<Long> sourceIdsSet = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Fields read from each unaudit copy: the billFile and entryFile fields used in the
        // comparison, plus sourceid and both dates.
        String selectFileName = "org,costaccount,costcenter,subelement,workhoursunit,qty,trade,role,resource,sourceid,effectdate,entryentity.entrysubelement,entryentity,entryentity.stdrate,entryentity.amount,expdate";
        Map<Long, DynamicObject> recentDataByUnAuditMap = BaseDataCompareDiffHelper.getRecentDataByUnAudit(sourceIdsSet, "eca_workhoursrate", selectFileName);

        ArrayList<Long> deleteDataList = new ArrayList<>(10);
        ArrayList<DynamicObject> modifyDataList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            // Stays null unless this bill's copy is queued for deletion; getEffectDate then reads
            // that copy's rows for their effect dates.
            Long deleteId = null;
            Long orgId = dataEntity.getLong("org.id");
            Boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(orgId, "eca_workhoursrate");
            if (enableEffectByOrg) {
                DynamicObject recentDataByUnAudit = recentDataByUnAuditMap.get(dataEntity.getLong("id"));
                if (recentDataByUnAudit != null) {
                    // A null result leaves the copy alone, an empty set means the copy matches and
                    // is deleted, and a non-empty set becomes the copy's new entry list through
                    // createModifyData.
                    Set<String> recentDataEntrySet = BaseDataCompareDiffHelper.recentDataDiffResult(recentDataByUnAudit, dataEntity, billFile, entryFile);
                    if (recentDataEntrySet != null) {
                        if (recentDataEntrySet.size() == 0) {
                            deleteId = recentDataByUnAudit.getLong("id");
                            deleteDataList.add(deleteId);
                        } else {
                            createModifyData(modifyDataList, recentDataByUnAudit, recentDataEntrySet);
                        }
                    }
                }
            }
            Date date = dataEntity.getDate("effectdate");
            Date expdate = dataEntity.getDate("expdate");
            if (date != null) {
                // An existing effect date is recomputed only when a matching copy is being
                // deleted, control is on and the expiry date is still in the future; otherwise the
                // bill keeps its date.
                if (deleteId != null && enableEffectByOrg && (expdate != null && expdate.compareTo(new Date()) > 0)) {
                    date = getEffectDate(dataEntity, deleteId);
                    dataEntity.set("effectdate", date);
                }
            } else {
                // With control off, a missing effect date always takes the default; with it on,
                // getEffectDate runs even when deleteId is null, so only other bills' expiry dates
                // count.
                if (enableEffectByOrg) {
                    date = getEffectDate(dataEntity, deleteId);
                } else {
                    date = DateUtils.getDefaultEffectDate();
                }
                dataEntity.set("effectdate", date);
            }
            date = dataEntity.getDate("expdate");
            if (date == null) {
                dataEntity.set("expdate", DateUtils.getDeFaultExpDate());
            }
            dataEntity.set("auditdate", new Date());
            // getUserId returns a string, so it is parsed into the long id that the auditor field
            // holds.
            dataEntity.set("auditor", Long.parseLong(RequestContext.get().getUserId()));
        }
        // Runs after the loop so that getEffectDate could still read the copies being deleted.
        if (deleteDataList.size() > 0) {
            DeleteServiceHelper.delete("eca_workhoursrate", new QFilter[]{new QFilter("id", "in", deleteDataList)});
        }
        if (modifyDataList.size() > 0) {
            SaveServiceHelper.save(modifyDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Picks a bill's effect date from other stored bills with the same org, cost account and cost
     * center, billstatus "C" and a different id. The query returns one row per entry, and a row
     * counts only if its key matches one of this bill's entry keys. Rows of the deleted copy give
     * the earliest effect date; all other rows give the latest expiry date. The result is the
     * later of the two, whichever one exists, or the default when neither does. Example: a copy
     * starting at day 10 and another bill expiring at day 20 give day 20.
     */
    private Date getEffectDate(DynamicObject dataEntity, Long deleteId) {
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        Set<String> entryentitySet = entryentity.stream().map(dynamicObject ->
                dynamicObject.getLong("entrysubelement.id") +
                        "@" + dynamicObject.getBigDecimal("stdrate") +
                        "@" + dynamicObject.getBigDecimal("amount")).collect(Collectors.toSet());
        Long orgId = dataEntity.getLong("org.id");
        Long costcenterId = dataEntity.getLong("costcenter.id");
        Long costaccountId = dataEntity.getLong("costaccount.id");
        QFilter statusQf = new QFilter("billstatus", "=", "C");
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter costaccountQf = new QFilter("costaccount", "=", costaccountId);
        QFilter costcenterQf = new QFilter("costcenter", "=", costcenterId);
        QFilter idQf = new QFilter("id", "!=", dataEntity.getPkValue());
        String selectStr = "id,effectdate,expdate,entryentity.entrysubelement.id as entrysubelementId,entryentity.stdrate as stdrate,entryentity.amount as amount";
        // Sorted by effect date descending, although the minimum and maximum taken below do not
        // depend on row order.
        DataSet rows = QueryServiceHelper.queryDataSet("getEffectDateQuery", "eca_workhoursrate", selectStr, new QFilter[]{orgQf, costaccountQf, costcenterQf, statusQf, idQf}, "effectdate desc");
        Date effectdate = null;
        Date expdate = null;
        while (rows.hasNext()) {
            Row row = rows.next();
            String key = row.getLong("entrysubelementId") + "@" + row.getBigDecimal("stdrate") + "@" + row.getBigDecimal("amount");
            if (entryentitySet.contains(key)) {
                if (deleteId != null && deleteId.compareTo(row.getLong("id")) == 0) {
                    Date date = row.getDate("effectdate");
                    if (effectdate == null) {
                        effectdate = date;
                    } else {
                        effectdate = effectdate.compareTo(date) > 0 ? date : effectdate;
                    }
                } else {
                    Date date = row.getDate("expdate");
                    if (expdate == null) {
                        expdate = date;
                    } else {
                        expdate = expdate.compareTo(date) > 0 ? expdate : date;
                    }
                }
            }
        }
        rows.close();
        if (effectdate == null && expdate == null) {
            effectdate = DateUtils.getDefaultEffectDate();
        } else if (effectdate != null && expdate != null) {
            effectdate = effectdate.compareTo(expdate) > 0 ? effectdate : expdate;
        } else if (expdate != null) {
            effectdate = expdate;
        }
        return effectdate;
    }

    /**
     * Clears the recent copy's entries and adds one new entry for each key that has one
     * "@"-separated part per entryFile field. Keys with any other shape are logged and skipped.
     */
    private void createModifyData(ArrayList<DynamicObject> modifyDataList, DynamicObject recentDataByUnAudit, Set<String> recentDataEntrySet) {
        DynamicObjectCollection entryentity = recentDataByUnAudit.getDynamicObjectCollection("entryentity");
        // Entries are rebuilt from the diff keys alone, so any entry not named in the set is
        // dropped from the copy.
        entryentity.clear();
        for (String key : recentDataEntrySet) {
            String[] split = key.split("@", -1);
            if (split != null && split.length == entryFile.length) {
                DynamicObject entry = entryentity.addNew();
                entry.set("entrysubelement", BaseDataCompareDiffHelper.getDynamicObjectIdValue(split[0]));
                entry.set("stdrate", split[1].isEmpty() ? BigDecimal.ZERO : new BigDecimal(split[1]));
                entry.set("amount", split[2].isEmpty() ? BigDecimal.ZERO : new BigDecimal(split[2]));
            } else {
                logger.error("SubElementAndMatAuditOpPlugin分录key异常", key);
            }
        }
        // The copy is only queued here; beginOperationTransaction saves all queued copies in one
        // call after its loop.
        modifyDataList.add(recentDataByUnAudit);
    }

    /**
     * Returns the main entity's own field keys, which are the header fields only.
     */
    private Set<String> getPropertys(String entryName) {
        return EntityMetadataCache.getDataEntityType(entryName).getFields().keySet();
    }

    /**
     * Collects entry field names from the entity's filter fields whose full name starts with the
     * entry key, cutting each name at its first dot, so "entrysubelement.number" adds
     * "entrysubelement". The set keeps each name once when several sub-properties of one field
     * appear.
     */
    private Set<String> getEntryPropertys(String entryName, String entry) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = (new EntityTypeUtil()).getFilterFields(transEntityType);

        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                dateFields.add(fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName);
            }
        }

        return dateFields;
    }
}
