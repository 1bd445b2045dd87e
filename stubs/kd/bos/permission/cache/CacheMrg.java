// Stand-in for the platform's permission cache; clearing it is recorded as an effect of the run.
package kd.bos.permission.cache;

import kd.bos.world.World;

public class CacheMrg {
    public static void clearAllCache() {
        World.record("permission cache cleared");
    }
}
