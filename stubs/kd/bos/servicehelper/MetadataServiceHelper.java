// Stand-in for the platform's metadata service: entity types from the loaded world.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.world.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }
}
