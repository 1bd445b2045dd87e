// Stand-in for the platform's system parameter service: the system custom parameters are the
// bos_customparam rows, by "key" with their "value".
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.world.Store;

public class SystemParamServiceHelper {
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        Store.get().load("bos_customparam", null).forEach(p -> values.put(p.getString("key"), p.getString("value")));
        return values;
    }
}
