/*
 * Exports collection and payment rule configuration as JSON data packets, filling plain text
 * copies of two fields in each entryentity row before records become maps.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * @descreption 收付款单配置
 */
public class CasRecpayRuleImpl extends JsonDataPacketImpl {

    /**
     * Only blank text fields are filled, so a value already present is kept. Records with an empty
     * entryentity are skipped.
     */
    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o -> {
                DynamicObjectCollection configs = o.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(configs)) {
                    configs.stream().forEach(f -> {
                        // 收款类型
                        if (!ObjectUtils.isEmpty(f.getDynamicObject("e_receivingtype")) && StringUtils.isBlank(f.getString("e_receivingtypestr"))) {
                            // The name of the referenced receiving type is copied, so the packet
                            // holds a readable label next to the reference.
                            f.set("e_receivingtypestr", f.getDynamicObject("e_receivingtype").getString("name"));
                        }
                        // 缺省往来类型
                        if (StringUtils.isNotBlank(f.getString("e_payertype")) && StringUtils.isBlank(f.getString("e_payertypestr"))) {
                            // e_payertype is read as a string and copied unchanged.
                            f.set("e_payertypestr", f.getString("e_payertype"));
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
