// Stand-in for the host platform's DynamicProperty: a named field of an entity, with its kind from the app's metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    /** text, decimal, integer, long, date, boolean, or "entry". */
    public String getKind() {
        return kind;
    }

    public String toString() {
        return name;
    }
}
