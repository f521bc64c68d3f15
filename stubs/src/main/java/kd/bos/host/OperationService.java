// Stand-in host: the operation service (save, submit, audit, unaudit, delete) with the operation plug-ins from metadata.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OperationService {
    private OperationService() {
    }

    /** Runs the operation on the stored bills with these ids (each loaded as a working copy). */
    public static OperationResult execute(String entity, String operationKey, Object[] pkIds) {
        OperationResult result = new OperationResult(operationKey);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject row = Store.find(entity, pk);
            if (row == null) {
                result.addErrorInfo(new OperateErrorInfo(pk, null, "数据不存在或已被删除。"));
            } else {
                bills.add(row.copy());
            }
        }
        return run(entity, operationKey, bills.toArray(new DynamicObject[0]), result);
    }

    /** Runs the operation on the given bills (e.g. a form model's data); "save" stores them, giving new ones id, billno and status. */
    public static OperationResult execute(String entity, String operationKey, DynamicObject[] bills) {
        return run(entity, operationKey, bills, new OperationResult(operationKey));
    }

    /** The class names of the operation's plug-ins in the entity's metadata (empty when none). */
    private static List<String> pluginClasses(String entity, String operationKey) {
        List<String> names = new ArrayList<>();
        JSONObject meta = Metadata.get(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONArray list = ops == null ? null : ops.getJSONArray(operationKey);
        if (list != null) {
            for (Object o : list) {
                names.add(String.valueOf(o));
            }
        }
        return names;
    }

    private static OperationResult run(String entity, String opKey, DynamicObject[] bills, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String cls : pluginClasses(entity, opKey)) {
            plugins.add(newInstance(cls, AbstractOperationServicePlugIn.class));
        }
        // The stand-in loads whole bills, so every field a plug-in asks for is there.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ext[i] = new ExtendedDataEntity(bills[i], i);
        }
        boolean hasStatus = has(entity, "billstatus");
        for (DynamicObject bill : bills) {
            boolean audited = hasStatus && "C".equals(bill.getString("billstatus"));
            if (hasStatus && ("audit".equals(opKey) && audited || "unaudit".equals(opKey) && !audited)) {
                result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), bill.getString("billno"),
                        audited ? "单据已审核，不能重复审核。" : "单据未审核，不能反审核。"));
            }
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addValidators);
        }
        for (AbstractValidator v : addValidators.getValidators()) {
            v.setDataEntities(ext);
            v.validate();
            for (OperateErrorInfo info : v.getErrors()) {
                result.addErrorInfo(info);
            }
        }
        // bills with errors are left out (their messages stay); the others go on
        Set<String> failed = new HashSet<>();
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            failed.add(String.valueOf(info.getPkValue()));
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(String.valueOf(bill.getPkValue()))) {
                passed.add(bill);
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        bills = passed.toArray(new DynamicObject[0]);
        TXHandle tx = TX.required();
        try {
            // Of the operation plug-in's transaction events, only beginOperationTransaction is
            // raised here. The platform also raises beforeExecuteOperationTransaction before this
            // step, and endOperationTransaction and afterExecuteOperationTransaction after the
            // store work. Plug-ins run by this stub never receive those three.
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, bills);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            apply(entity, opKey, bills);
        } catch (RuntimeException ex) {
            tx.markRollback();
            result.setSuccess(false);
            result.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            return result;
        } finally {
            tx.close();
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** The operation's own work on the store. */
    private static void apply(String entity, String opKey, DynamicObject[] bills) {
        String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unaudit".equals(opKey) ? "A" : null;
        for (DynamicObject bill : bills) {
            if ("delete".equals(opKey)) {
                Store.remove(entity, bill.getPkValue());
            } else if ("save".equals(opKey)) {
                Store.assignIds(bill);
                if (has(entity, "billno") && isBlank(bill.getString("billno"))) {
                    bill.set("billno", entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-" + bill.getPkValue());
                }
                if (has(entity, "billstatus") && isBlank(bill.getString("billstatus"))) {
                    bill.set("billstatus", "A");
                }
                Store.put(entity, bill.copy());
            } else if (status != null) {
                if (Store.find(entity, bill.getPkValue()) == null) {
                    throw new IllegalStateException("单据尚未保存，不能" + opKey + "。");
                }
                bill.set("billstatus", status);
                Store.put(entity, bill.copy());
            }
        }
    }

    private static boolean has(String entity, String field) {
        return Metadata.get(entity) == null || EntityMetadataCache.getDataEntityType(entity).getProperty(field) != null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Host: a new instance of the named plug-in class. */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
