// Stand-in for the platform's cloud service: an app's cloud is the "bizcloud" reference of its bos_devportal_bizapp row.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.world.Store;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Store.get().loadRef("bos_devportal_bizapp", appId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
