// Stand-in for the platform's base-data control cache: control plug-ins by type and entity, and the
// local cache; changes are recorded as effects of the run.
package kd.bos.basedata.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.world.World;

public class BaseDataCtrlCacheMrg {
    private static final Map<String, String> PLUGINS = new HashMap<>();
    private static final Map<String, Object> LOCAL = new HashMap<>() {
        @Override
        public void clear() {
            super.clear();
            World.record("base data control local cache cleared");
        }
    };

    public static String getType4BaseDataCtrlPlugin() {
        return "basedatactrlplugin";
    }

    public static void putCache(String type, String entityNumber, String plugin) {
        PLUGINS.put(type + "_" + entityNumber, plugin);
        World.record("base data control cache " + type + " " + entityNumber + " = " + plugin);
    }

    public static void clearCache(String type, String entityNumber) {
        PLUGINS.remove(type + "_" + entityNumber);
        World.record("base data control cache " + type + " " + entityNumber + " cleared");
    }

    public static Map<String, Object> getLocalCtrlCache() {
        return LOCAL;
    }
}
