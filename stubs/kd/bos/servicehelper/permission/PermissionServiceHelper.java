// Stand-in for the platform's permission service: the world's user is an admin when "admin" is true
// and holds the function permissions listed in "perms" as "appId/formId/itemId"; "adminApps", when
// given, limits the apps the user administers.
package kd.bos.servicehelper.permission;

import java.util.HashSet;

import com.alibaba.fastjson.JSONArray;

import kd.bos.permission.api.AdminAppResult;
import kd.bos.world.World;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return World.user().getLongValue("id") == userId && World.user().getBooleanValue("admin");
    }

    public static boolean checkFunctionPermission(long userId, String appId, String formId, String permItemId) {
        return World.user().getLongValue("id") == userId && World.user().getJSONArray("perms") != null
                && World.user().getJSONArray("perms").contains(appId + "/" + formId + "/" + permItemId);
    }

    public static AdminAppResult getAdminApps(long userId) {
        JSONArray apps = World.user().getJSONArray("adminApps");
        return new AdminAppResult(apps != null, apps == null ? new HashSet<>() : new HashSet<>(apps.toJavaList(String.class)));
    }
}
