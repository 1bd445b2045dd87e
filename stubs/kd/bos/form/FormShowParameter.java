// Stand-in for the platform's parameters of a form to show: its id, custom params, style and close callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom parameters keep insertion order, and the open style is one fixed object that is changed
 * in place and never replaced.
 */
public class FormShowParameter {
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return formId + " " + customParams + (openStyle.getShowType() == null ? "" : " " + openStyle.getShowType())
                + (closeCallBack == null ? "" : " callback " + closeCallBack.getActionId());
    }
}
