// Stand-in for the platform's form metadata: its controls in order, each container holding its children.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Builds a control for each entry of the JSON array, keyed by id in input order; createIndex then
 * empties every container and adds to it each control whose parent id names it.
 */
public class FormMetadata extends AbstractMetadata {
    private final Map<String, ControlAp<?>> index = new LinkedHashMap<>();

    public FormMetadata(JSONArray controls) {
        for (int i = 0; controls != null && i < controls.size(); i++) {
            JSONObject json = controls.getJSONObject(i);
            String type = String.valueOf(json.getString("type"));
            ControlAp<?> ap = "form".equals(type) ? new FormAp() : "flexpanel".equals(type) ? new FlexPanelAp()
                    : "container".equals(type) ? new ContainerAp<>() : "field".equals(type) ? new FieldAp() : new ControlAp<>();
            ap.init(json);
            index.put(ap.getId(), ap);
        }
        createIndex();
    }

    /** Puts every control into its parent container. */
    public void createIndex() {
        index.values().forEach(ap -> {
            if (ap instanceof ContainerAp) {
                ((ContainerAp<?>) ap).getItems().clear();
            }
        });
        index.values().forEach(ap -> {
            ControlAp<?> parent = ap.getParentId() == null ? null : index.get(ap.getParentId());
            if (parent instanceof ContainerAp) {
                ((ContainerAp<?>) parent).getItems().add(ap);
            }
        });
    }

    public List<ControlAp<?>> getItems() {
        return new ArrayList<>(index.values());
    }

    public ControlAp<?> getItem(String id) {
        return index.get(id);
    }
}
