// Stand-in for the host platform's FlexProp: a flex (auxiliary) field, kept as a reference.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
