// Stand-in for the platform's base-data use-range cache; clearing is recorded as an effect of the run.
package kd.bos.basedata.cache;

import kd.bos.world.World;

public class BaseDataCtrlCache {
    public static void clearWithPrefixBaseDataUseRange(String entityNumber) {
        World.record("base data use range cache cleared " + entityNumber);
    }
}
