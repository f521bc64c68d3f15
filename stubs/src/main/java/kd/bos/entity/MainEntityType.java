// Stand-in for the host platform's MainEntityType: an entity described by the app's metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final String alias;

    public MainEntityType(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    /** The header fields, entries left out. */
    public Map<String, DynamicProperty> getFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties().values()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

}
