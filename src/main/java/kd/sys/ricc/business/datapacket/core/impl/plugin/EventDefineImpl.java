/*
 * Exports event definitions as JSON data packets, copying each config row's multilingual
 * description into a plain string field before records become maps.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 事件定义
 *
 */
public class EventDefineImpl extends JsonDataPacketImpl {

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o -> {
                DynamicObjectCollection configs = o.getDynamicObjectCollection("config");
                if (CollectionUtils.isNotEmpty(configs)) {
                    configs.stream().forEach(f -> {
                        // Only rows that have a description and a blank configdescriptionshow are
                        // filled, so a value already present is kept. The copied text is the value
                        // returned by getLocaleValue.
                        if (StringUtils.isNotBlank(f.getString("configdescription")) && StringUtils.isBlank(f.getString("configdescriptionshow"))) {
                            // 多语言字段转化为 字符串
                            f.set("configdescriptionshow", f.getLocaleString("configdescription").getLocaleValue());
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null. No data is supplied through provideData.
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }
}
