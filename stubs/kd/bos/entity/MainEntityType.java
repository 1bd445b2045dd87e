// Stand-in for the platform's main entity type (an entity stored in its own rows).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }
}
