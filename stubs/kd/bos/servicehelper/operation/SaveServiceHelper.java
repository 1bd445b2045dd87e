// Stand-in for the platform's save service: writes whole rows into the in-memory store (new rows get an id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.world.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Store.get().save(row);
        }
        return rows;
    }
}
