// Stand-in for the platform's metadata cache: entity types come from the loaded world and the project's definitions.
package kd.bos.entity;

import kd.bos.world.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }
}
