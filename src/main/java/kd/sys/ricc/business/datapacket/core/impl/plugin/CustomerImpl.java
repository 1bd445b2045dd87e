/*
 * Exports customers as JSON data packets, clearing references in which a customer points at itself
 * as its own invoicing, payment or delivery customer before records become maps.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 客户
 *
 */
public class CustomerImpl extends JsonDataPacketImpl {

    /**
     * Null or empty batches are skipped. Each record is changed in place.
     */
    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData){
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o ->dealCustomerSelfDepData(o));
        }
    }

    // 清除引用客户自身的开票、付款、收货客户
    private static void dealCustomerSelfDepData(DynamicObject o) {
        // Each of the three reference fields is compared by id with the customer's own id.
        // Example: customer 10 whose invoicing customer is 10 loses that reference, while one
        // pointing at 11 keeps it. Unset references are skipped by the null check.
        if (o != null && o.getDynamicObject("invoicecustomerid") != null && StringUtils.equals(o.getDynamicObject("invoicecustomerid").getString("id"),o.getString("id"))){
            o.set("invoicecustomerid",null);
        }

        if (o != null && o.getDynamicObject("paymentcustomerid") != null && StringUtils.equals(o.getDynamicObject("paymentcustomerid").getString("id"),o.getString("id"))){
            o.set("paymentcustomerid",null);
        }

        if (o != null && o.getDynamicObject("delivercustomerid") != null && StringUtils.equals(o.getDynamicObject("delivercustomerid").getString("id"),o.getString("id"))){
            o.set("delivercustomerid",null);
        }
    }

    /**
     * Empty, so no extra step runs after a customer import.
     */
    @Override
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {

    }

}
