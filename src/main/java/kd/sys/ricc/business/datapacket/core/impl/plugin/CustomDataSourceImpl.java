/*
 * Exports custom data sources as JSON data packets. After the parent's preparation step, each
 * record's orgdesc field is set to the literal text orgdesc before records become maps.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * 自定义数据源
 *
 */
public class CustomDataSourceImpl extends JsonDataPacketImpl {

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        super.beforeConvertToMap(batchData);
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o -> o.set("orgdesc","orgdesc"));
        }
    }

    /**
     * Returns null. No data is supplied here.
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }
}
