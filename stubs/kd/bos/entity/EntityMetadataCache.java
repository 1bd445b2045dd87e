// Stand-in for the platform's metadata cache: entity types come from the loaded world and the project's
// definitions; an app's information is its bos_devportal_bizapp row.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.world.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.get().type(entityNumber);
    }

    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = Store.get().loadRef("bos_devportal_bizapp", appId);
        return app == null ? null : new AppInfo(app);
    }
}
