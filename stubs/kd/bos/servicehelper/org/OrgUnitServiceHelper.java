// Stand-in for the platform's org service on the bos_org rows: the root org is the one without a
// "parent", and an org's functions (view types) are listed in its "functions" text, e.g. "01,15".
package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.world.Store;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return Store.get().rows("bos_org").stream().filter(org -> org.getLong("parent_id") == 0)
                .findFirst().map(org -> org.getLong("id")).orElse(0L);
    }

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        DynamicObject org = Store.get().loadRef("bos_org", orgId);
        String functions = org == null ? null : org.getString("functions");
        return functions != null && Arrays.asList(functions.split(",")).contains(viewType);
    }
}
