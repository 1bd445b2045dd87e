// Stand-in for the platform's cache factory: in-memory caches by region; what they hold is recorded
// as an effect of the run.
package kd.bos.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.world.World;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };
    private final Map<String, Set<String>> sets = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return (key, values, timeout) -> {
            Set<String> set = sets.computeIfAbsent(region + ":" + key, k -> new TreeSet<>());
            set.addAll(Arrays.asList(values));
            World.record("cache " + region + " set " + key + " = " + set);
        };
    }
}
