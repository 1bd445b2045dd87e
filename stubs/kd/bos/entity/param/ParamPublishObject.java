// Stand-in for the platform's published parameter: an enabled row of T_BAS_SYSPARACONSOLE (FID, FFORMID).
package kd.bos.entity.param;

public class ParamPublishObject {
    private final String id;
    private final String formId;

    public ParamPublishObject(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }
}
