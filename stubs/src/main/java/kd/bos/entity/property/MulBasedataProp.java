// Stand-in for the host platform's MulBasedataProp: a multi-reference field whose rows hold fbasedataid.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(name));
        this.baseEntityId = baseEntityId;
        getItemType().addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
