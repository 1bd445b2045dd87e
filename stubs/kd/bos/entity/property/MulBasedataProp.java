// Stand-in for a multi reference: rows that each hold "fbasedataid" referring to the base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId, String displayName) {
        super(name, itemType(name, baseEntityId), displayName);
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name, name);
        type.getProperties().add(new BasedataProp("fbasedataid", baseEntityId, null));
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
