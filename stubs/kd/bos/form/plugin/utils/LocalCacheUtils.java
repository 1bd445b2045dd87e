// Stand-in for the platform's local cache: nothing is cached here; removals are recorded as effects of the run.
package kd.bos.form.plugin.utils;

import kd.bos.world.World;

public class LocalCacheUtils {
    public static void remove(String key) {
        World.record("local cache remove " + key);
    }
}
