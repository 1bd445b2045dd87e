/*
 * Imports bid templates with the SAVE batch-save type. provideData returns null, so no extra data
 * is supplied.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Map;

import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * 招标模版
 * 更新的时候采用新增覆盖的策略
 */
public class BidTemplateImpl extends JsonDataPacketImpl {
    @Override
    protected BatchSaveType getBatchSaveType() {
        return BatchSaveType.SAVE;
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }
}
