// Stand-in for a combo field of entity metadata with its choices.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem<Object> {
    private final List<ComboItem> items = new ArrayList<>();

    public ComboField(JSONArray choices) {
        for (int i = 0; choices != null && i < choices.size(); i++) {
            items.add(new ComboItem(choices.getJSONObject(i).getString("value"),
                    new LocaleString(choices.getJSONObject(i).getString("caption"))));
        }
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
