// Stand-in for a field control of form metadata; its field id is "field" in the world, else its own id.
package kd.bos.metadata.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private String fieldId;

    public String getFieldId() {
        return fieldId;
    }

    @Override
    public void init(JSONObject json) {
        super.init(json);
        fieldId = json.containsKey("field") ? json.getString("field") : getId();
    }
}
