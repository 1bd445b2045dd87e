// Stand-in for the platform's distributed cache policy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
