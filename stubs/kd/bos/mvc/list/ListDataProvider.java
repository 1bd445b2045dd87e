// Stand-in for the platform's list data provider: a page of the rows of the list's entity in the
// in-memory store that match all the list's filters.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters;

    /** Called by the list before it reads: its entity and filters. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters.toArray(new QFilter[0]);
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.get().type(entityId));
        List<DynamicObject> all = Store.get().load(entityId, filters);
        rows.addAll(all.subList(Math.min(start, all.size()), (int) Math.min((long) start + limit, all.size())));
        return rows;
    }
}
