// Stand-in for the platform's metadata element: id, key, name and parent id.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    /** Fills the element from its world entry: "id", "key", "name", "parent". */
    public void init(com.alibaba.fastjson.JSONObject json) {
        id = json.getString("id");
        key = json.containsKey("key") ? json.getString("key") : id;
        name = new LocaleString(json.containsKey("name") ? json.getString("name") : key);
        parentId = json.getString("parent");
    }
}
