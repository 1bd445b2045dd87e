/*
 * Exports check item definitions as JSON data packets, filling each record's bizcloud field from
 * its business app before records become maps.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * 稽核项定义
 *
 */
public class FcmCheckItemImpl extends JsonDataPacketImpl {

    /**
     * For a record with a bizappid reference, the business cloud is looked up by that app's id and
     * stored. When the app is unset or no cloud is found, bizcloud is left unchanged.
     */
    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData){
        super.beforeConvertToMap(batchData);
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(y -> {
                DynamicObject bizApp = y.getDynamicObject("bizappid");
                if (bizApp != null ){
                    DynamicObject bizCloud = BizCloudServiceHelp.getBizCloudByAppID(bizApp.getString("id"));
                    if (bizCloud != null){
                        y.set("bizcloud",bizCloud);
                    }
                }
            });
        }
    }
}
