// Stand-in for the platform's app information: an app's bos_devportal_bizapp row (number, name, "bizcloud" reference,
// "orgfunc": the core org function).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final DynamicObject app;

    AppInfo(DynamicObject app) {
        this.app = app;
    }

    public String getId() {
        return app.getString("id");
    }

    public String getNumber() {
        return app.getString("number");
    }

    public LocaleString getName() {
        return (LocaleString) app.getLocaleString("name");
    }

    public String getCloudId() {
        return app.getString("bizcloud_id");
    }

    public String getOrgFunc() {
        return app.getString("orgfunc");
    }
}
