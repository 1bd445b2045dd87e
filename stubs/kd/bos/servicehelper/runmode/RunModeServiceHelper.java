// Stand-in for the platform's run-mode service: the blacklisted clouds are the world's "cloudBlacklist"
// object (cloud id → name).
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.world.World;

public class RunModeServiceHelper {
    public static Map<String, String> getCloudBlacklist() {
        Map<String, String> blacklist = new HashMap<>();
        JSONObject clouds = World.get().getJSONObject("cloudBlacklist");
        if (clouds != null) {
            clouds.forEach((id, name) -> blacklist.put(id, String.valueOf(name)));
        }
        return blacklist;
    }
}
