// Stand-in for the platform's query service: flat rows of the selected fields ("path [alias]") from the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (DynamicObject row : Store.get().load(entity, filters)) {
            DynamicObject flat = result.addNew();
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Object value = row.get(parts[0]);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                flat.set(parts[parts.length - 1], value);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().loadRef(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        // orderBy is not read, so the keys come in store order, unlike the platform, which sorts
        // them by it.
        List<Object> pks = Store.get().load(entity, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return top >= 0 && pks.size() > top ? pks.subList(0, top) : pks;
    }
}
