// Stand-in for the host platform's EntityMetadataCache: entity types built from the app's metadata files.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Metadata;

/**
 * This stub builds entity types only from the app's metadata files and a fixed built-in
 * description of a few foreign entities, caching each type by name for the life of the process. An
 * entity known to neither source is not an error here: the stub returns a type with no fields and
 * the alias "t_" followed by the name.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new HashMap<>();
    /** The stand-in's own description of foreign entities that the app's code asks about. */
    private static final String FOREIGN = "{cad_costobjectf7:{alias:'t_cad_costobject',fields:{number:'text',name:'text',"
            + "org:'bos_org',costcenter:'bos_costcenter',material:'bd_material',auxpty:{ref:'bd_flexauxprop',flex:true},"
            + "projectnumber:'bd_project',srcbillnumber:'text',bizstatus:'text'}}}";

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            JSONObject meta = Metadata.get(name);
            if (meta == null) {
                meta = JSONObject.parseObject(FOREIGN).getJSONObject(name);
            }
            type = new MainEntityType(name, meta == null ? "t_" + name : meta.getString("alias"));
            if (meta != null) {
                addFields(type, meta);
            }
            CACHE.put(name, type);
        }
        return type;
    }

    /** The row type of an entry of the given type (an untyped one when the metadata does not know it). */
    public static DynamicObjectType getEntryType(DynamicObjectType parent, String entry) {
        DynamicProperty p = parent == null ? null : parent.getProperty(entry);
        return p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(entry);
    }

    private static void addFields(DynamicObjectType type, JSONObject meta) {
        type.addProperty(new DynamicProperty("id", "long"));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                type.addProperty(property(key, fields.get(key)));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(key);
                item.addProperty(new DynamicProperty("seq", "integer"));
                addFields(item, entries.getJSONObject(key));
                type.addProperty(new EntryProp(key, item));
            }
        }
    }

    private static DynamicProperty property(String name, Object kind) {
        if (kind instanceof JSONObject) {
            JSONObject k = (JSONObject) kind;
            if (k.getBooleanValue("multi")) {
                return new MulBasedataProp(name, k.getString("ref"));
            }
            return k.getBooleanValue("flex") ? new FlexProp(name, k.getString("ref")) : new BasedataProp(name, k.getString("ref"));
        }
        String s = String.valueOf(kind);
        switch (s) {
            case "text": case "decimal": case "integer": case "long": case "date": case "boolean": case "combo":
                return new DynamicProperty(name, s);
            default:
                return new BasedataProp(name, s);
        }
    }
}
