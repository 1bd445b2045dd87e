// Stand-in for the platform's management service: disabled clouds and apps are the
// bos_devportal_bizcloud and bos_devportal_bizapp rows whose "enable" is false.
package kd.bos.servicehelper.smc;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;

public class ManageServiceHelper {
    public static Set<String> getDisabledCloudIds() {
        return disabled("bos_devportal_bizcloud");
    }

    public static Set<String> getDisabledAppIds() {
        return disabled("bos_devportal_bizapp");
    }

    private static Set<String> disabled(String entity) {
        return Store.get().load(entity, new QFilter("enable", "=", false).toArray()).stream()
                .map(row -> row.getString("id")).collect(Collectors.toSet());
    }
}
