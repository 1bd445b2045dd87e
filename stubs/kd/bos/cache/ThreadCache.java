// Stand-in for the platform's per-thread cache: nothing is cached here; removals are recorded as effects of the run.
package kd.bos.cache;

import kd.bos.world.World;

public class ThreadCache {
    public static void remove(String key) {
        World.record("thread cache remove " + key);
    }
}
