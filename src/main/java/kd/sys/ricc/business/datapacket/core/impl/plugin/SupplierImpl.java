/*
 * Before a supplier batch is turned into maps, clears the delivery, invoice and receiving supplier
 * fields that point to the supplier itself, so that exported records carry no self-references.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.common.util.StringUtils;

public class SupplierImpl extends JsonDataPacketImpl {

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        // A null or empty batch is skipped, and null elements are handled inside
        // dealSupplierSelfDepData.
        if(batchData!= null && batchData.length > 0){
            Arrays.stream(batchData).forEach(SupplierImpl::dealSupplierSelfDepData);
        }
    }

    private static void dealSupplierSelfDepData(DynamicObject o) {
        // 发货、开票、收货供应商指向供应商自身时置空，去掉自引用
        if(o!= null
                && o.getDynamicObject("deliversupplierid")!= null
                && StringUtils.equals(o.getDynamicObject("deliversupplierid").getString("id"),o.getString("id"))){
            o.set("deliversupplierid",null);
        }
        if(o!= null
                && o.getDynamicObject("invoicesupplierid")!= null
                && StringUtils.equals(o.getDynamicObject("invoicesupplierid").getString("id"),o.getString("id"))){
            o.set("invoicesupplierid",null);
        }
        if(o!= null
                && o.getDynamicObject("receivingsupplierid")!= null
                && StringUtils.equals(o.getDynamicObject("receivingsupplierid").getString("id"),o.getString("id"))){
            o.set("receivingsupplierid",null);
        }
    }
}
