// Stand-in for the platform's distributed cache.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void addToSet(String key, String[] values, int timeout);
}
