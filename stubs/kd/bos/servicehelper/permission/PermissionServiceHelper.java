// Stand-in for the platform's permission service: the world's user is an admin when "admin" is true
// and holds the function permissions listed in "perms" as "appId/formId/itemId".
package kd.bos.servicehelper.permission;

import kd.bos.world.World;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return World.user().getLongValue("id") == userId && World.user().getBooleanValue("admin");
    }

    public static boolean checkFunctionPermission(long userId, String appId, String formId, String permItemId) {
        return World.user().getLongValue("id") == userId && World.user().getJSONArray("perms") != null
                && World.user().getJSONArray("perms").contains(appId + "/" + formId + "/" + permItemId);
    }
}
