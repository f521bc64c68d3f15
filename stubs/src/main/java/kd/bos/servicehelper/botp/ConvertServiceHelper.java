// Stand-in for the host platform's ConvertServiceHelper: pushes source bills to target bills by the target's convert rule.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Metadata;
import kd.bos.host.OperationService;
import kd.bos.host.Store;

public class ConvertServiceHelper {
    /** The source path that stands for the source entity's bos_entityobject row (its number in a text field). */
    private static final String ENTITY_OBJECT = "$entityobject";

    /**
     * Builds one target bill per selected source bill by the rule in the target's metadata "convertRules"
     * ({"source", "plugins", "fields": {target: sourcePath}, "entries": {targetEntry: {"source", "fields"}}}),
     * fires afterConvert to the rule's plug-ins and saves the bills through the target's "save" operation.
     */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        JSONObject rule = findRule(src, tgt);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage(String.format("没有从“%s”到“%s”的转换规则", src, tgt));
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = Store.find(src, selected.getPrimaryKeyValue());
            SourceBillReport report = new SourceBillReport(selected.getPrimaryKeyValue(), source == null ? null : source.getString("billno"));
            result.getBillReports().add(report);
            if (source == null) {
                report.fail(String.format("源单“%s”不存在。", selected.getPrimaryKeyValue()));
            } else {
                targets.add(convert(rule, src, source, tgt));
            }
        }
        JSONArray plugins = rule.getJSONArray("plugins");
        if (plugins != null) {
            AfterConvertEventArgs after = new AfterConvertEventArgs(extendedSet(tgt, targets));
            // Only afterConvert reaches the rule's plug-ins in this stub, unlike the platform's
            // conversion, which also raises earlier plug-in events such as afterFieldMapping; a
            // plug-in that relies on those events gets no call here.
            for (Object cls : plugins) {
                OperationService.newInstance(String.valueOf(cls), AbstractConvertPlugIn.class).afterConvert(after);
            }
        }
        if (!targets.isEmpty()) {
            OperationResult saved = OperationService.execute(tgt, "save", targets.toArray(new DynamicObject[0]));
            if (!saved.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(saved.getMessage());
                return result;
            }
            result.getTargetBillIds().addAll(saved.getSuccessPkIds());
        }
        for (SourceBillReport r : result.getBillReports()) {
            if (!r.isSuccess()) {
                result.setSuccess(false);
            }
        }
        return result;
    }

    /** The entry rows of each bill under their entry's key, then the bills under the target entity's key. */
    private static ExtendedDataEntitySet extendedSet(String tgt, List<DynamicObject> targets) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<ExtendedDataEntity> heads = new ArrayList<>();
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject t = targets.get(i);
            heads.add(new ExtendedDataEntity(t, i));
            for (Map.Entry<String, Object> e : t.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    List<ExtendedDataEntity> rows = new ArrayList<>();
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        rows.add(new ExtendedDataEntity(row, i));
                    }
                    set.AddExtendedDataEntities(e.getKey(), rows);
                }
            }
        }
        set.AddExtendedDataEntities(tgt, heads);
        return set;
    }

    private static JSONObject findRule(String src, String tgt) {
        JSONObject meta = Metadata.get(tgt);
        JSONArray rules = meta == null ? null : meta.getJSONArray("convertRules");
        if (rules != null) {
            for (int i = 0; i < rules.size(); i++) {
                if (src.equals(rules.getJSONObject(i).getString("source"))) {
                    return rules.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private static DynamicObject convert(JSONObject rule, String src, DynamicObject source, String tgt) {
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType(tgt));
        map(rule.getJSONObject("fields"), src, source, target);
        JSONObject entries = rule.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject em = entries.getJSONObject(entry);
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(em.getString("source"))) {
                    map(em.getJSONObject("fields"), src, sourceRow, rows.addNew());
                }
            }
        }
        return target;
    }

    private static void map(JSONObject fields, String src, DynamicObject from, DynamicObject to) {
        if (fields == null) {
            return;
        }
        DynamicObjectType type = to.getDataEntityType();
        for (String field : fields.keySet()) {
            String path = fields.getString(field);
            Object v = ENTITY_OBJECT.equals(path) ? entityObject(src) : from.get(path);
            DynamicProperty p = type.getProperty(field);
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                v = Store.find(((BasedataProp) p).getBaseEntityId(), v);
            } else if (p != null && !(p instanceof BasedataProp) && v instanceof DynamicObject) {
                v = "text".equals(p.getKind()) && ENTITY_OBJECT.equals(path) ? ((DynamicObject) v).getString("number") : ((DynamicObject) v).getPkValue();
            }
            to.set(field, v);
        }
    }

    /** The bos_entityobject row whose id or number is the entity's name; a detached one when the store has none. */
    private static DynamicObject entityObject(String entity) {
        for (DynamicObject row : Store.rows("bos_entityobject")) {
            if (entity.equals(String.valueOf(row.getPkValue())) || entity.equals(row.getString("number"))) {
                return row;
            }
        }
        DynamicObject row = new DynamicObject("bos_entityobject");
        row.set("id", entity);
        row.set("number", entity);
        return row;
    }
}
