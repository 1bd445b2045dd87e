// Stand-in for the platform's data serializer. Its text is JSON: an object whose keys are entity
// numbers, each with a list of rows as the store writes them. Text that is not such an object reads
// as null. When collection keys are ignored, the rows of entries lose their ids.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.world.Store;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean ignorePKValue;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignorePKValue) {
        this.ignorePKValue = ignorePKValue;
    }

    public Object deserializeFromString(String text, Object base) {
        Map<String, List<DynamicObject>> rows = new HashMap<>();
        try {
            for (Map.Entry<String, Object> entity : JSON.parseObject(text, Feature.OrderedField).entrySet()) {
                MainEntityType type = Store.get().type(entity.getKey());
                List<DynamicObject> list = new ArrayList<>();
                for (Object item : (List<?>) entity.getValue()) {
                    DynamicObject row = Store.fromJson(type, (JSONObject) item);
                    row.getValues().values().stream().filter(v -> ignorePKValue && v instanceof DynamicObjectCollection)
                            .forEach(v -> ((DynamicObjectCollection) v).forEach(e -> e.getValues().remove("id")));
                    list.add(row);
                }
                rows.put(entity.getKey(), list);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return binder.bind(rows);
    }
}
