// Stand-in for a reference whose entity is named by another field of the row.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName, String displayName) {
        super(name, null, displayName);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
