// Stand-in for the platform's message template cache: an in-memory map; puts and deletes are recorded
// as effects of the run.
package kd.bos.message.channel.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.world.World;

public class MsgServiceCacheHelper {
    private static final Map<String, String> CACHE = new HashMap<>();

    public static String getTemplateCacheKey(String msgType, String channel, String scene, String entityNumber) {
        return String.join("_", "msgtpl", msgType, channel, scene, entityNumber);
    }

    public static String getTemplateCacheKey(String tplNumber) {
        return "msgtpl_" + tplNumber;
    }

    public static void deleteCache(String... keys) {
        for (String key : keys) {
            CACHE.remove(key);
            World.record("template cache delete " + key);
        }
    }

    public static void putTemplateCache(String msgType, String channel, String scene, String entityNumber, String json) {
        put(getTemplateCacheKey(msgType, channel, scene, entityNumber), json);
    }

    public static void putTemplateCache(String tplNumber, String json) {
        put(getTemplateCacheKey(tplNumber), json);
    }

    private static void put(String key, String json) {
        CACHE.put(key, json);
        World.record("template cache put " + key + " = " + json);
    }
}
