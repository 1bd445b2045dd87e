// Stand-in for the platform's metadata store: the metadata of other forms comes from the world's
// "meta" object, by form number: {"form": [controls], "entity": [fields]}. A control has "id",
// "key", "name", "parent" and "type" (form, flexpanel, container, field with optional "field" id);
// a field has "key" and "type" (basedata, radio, combo with "items" [{"value", "caption"}], text).
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.world.World;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        JSONObject meta = World.get().getJSONObject("meta");
        return meta != null && meta.containsKey(number) ? number : null;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        JSONObject meta = id == null ? null : World.get().getJSONObject("meta").getJSONObject(id);
        if (meta == null) {
            throw new IllegalArgumentException("metadata not found: " + id);
        }
        JSONArray items = meta.getJSONArray(category == MetaCategory.Form ? "form" : "entity");
        return category == MetaCategory.Form ? new FormMetadata(items) : new EntityMetadata(items);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }
}
