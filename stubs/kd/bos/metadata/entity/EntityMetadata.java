// Stand-in for the platform's entity metadata: its fields, built from the world's metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.RadioField;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject json = fields.getJSONObject(i);
            String type = String.valueOf(json.getString("type"));
            EntityItem<?> item = "basedata".equals(type) ? new BasedataField() : "radio".equals(type) ? new RadioField()
                    : "combo".equals(type) ? new ComboField(json.getJSONArray("items")) : new EntityItem<>();
            item.init(json);
            items.add(item);
        }
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public EntityItem<?> getFieldByKey(String key) {
        return items.stream().filter(i -> i.getKey().equals(key)).findFirst().orElse(null);
    }
}
