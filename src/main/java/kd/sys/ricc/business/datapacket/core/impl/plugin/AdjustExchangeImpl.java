/*
 * Before a batch is converted to maps, runs the parent's step and then sets adjusttype to "1" on
 * every record. Null or empty batches are skipped.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * 调汇规则
 *
 */
public class AdjustExchangeImpl extends JsonDataPacketImpl {

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        super.beforeConvertToMap(batchData);
        if (batchData == null || batchData.length == 0) {
            return;
        }
        Arrays.stream(batchData)
                .forEach(o -> o.set("adjusttype","1"));
    }
}
