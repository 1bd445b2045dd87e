// Stand-in for the serializer's binder: builds the object that a text is read into from the text's
// rows, grouped by entity.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class DcBinder {
    private final Function<Map<String, List<DynamicObject>>, Object> factory;

    public DcBinder(Function<Map<String, List<DynamicObject>>, Object> factory) {
        this.factory = factory;
    }

    public Object bind(Map<String, List<DynamicObject>> rows) {
        return factory.apply(rows);
    }
}
