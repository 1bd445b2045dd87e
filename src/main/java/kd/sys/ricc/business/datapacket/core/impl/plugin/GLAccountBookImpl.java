/*
 * Before the rows of a batch are turned into maps, each b_entry row that has items in b_relatebook
 * but an empty b_relatebookshow gets its b_relatebookshow set to the b_relatebook value. Other
 * rows keep what they already hold.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

public class GLAccountBookImpl extends JsonDataPacketImpl {

    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        // A null or empty batch is left unchanged, and records with no b_entry rows are skipped.
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o -> {
                DynamicObjectCollection entry = o.getDynamicObjectCollection("b_entry");
                if (CollectionUtils.isNotEmpty(entry)) {
                    entry.stream().forEach(f -> {
                        if (CollectionUtils.isNotEmpty(f.getDynamicObjectCollection("b_relatebook")) && CollectionUtils.isEmpty(f.getDynamicObjectCollection("b_relatebookshow"))) {
                            f.set("b_relatebookshow", f.get("b_relatebook"));
                        }
                    });
                }
            });
        }
    }
}
