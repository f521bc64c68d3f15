// Stand-in for the host platform's EntityTypeUtil: lists the filter fields of an entity (references by number).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        add(fields, type, "");
        return fields;
    }

    private void add(List<FilterField> fields, DynamicObjectType type, String prefix) {
        for (DynamicProperty p : type.getProperties().values()) {
            if (p instanceof MulBasedataProp) {
                fields.add(new FilterField(prefix + p.getName() + ".number", p.getName() + ".number"));
            } else if (p instanceof EntryProp) {
                add(fields, ((EntryProp) p).getItemType(), prefix + p.getName() + ".");
            } else {
                String name = p instanceof BasedataProp ? p.getName() + ".number" : p.getName();
                fields.add(new FilterField(prefix + name, name));
            }
        }
    }
}
