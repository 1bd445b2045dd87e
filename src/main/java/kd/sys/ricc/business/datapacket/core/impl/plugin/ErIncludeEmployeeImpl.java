/*
 * Imports special-employee records as JSON data packets with one sub-entity, er_include_employee.
 * After the main batch is saved, that sub-entity is imported from the packet through the base
 * class's subEntityImport.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * @descreption 特殊人员
 */
public class ErIncludeEmployeeImpl extends JsonSupportSubEntityImpl {

    private static final Log logger = LogFactory.getLog(ErIncludeEmployeeImpl.class);

    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        // The list holds a single mapping, keyed by id and tripstandard.
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>(2);
        entityMappingInfoList.add(new EntityMappingInfo("er_include_employee", "id", "tripstandard"));
        return entityMappingInfoList;
    }

    @Override
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
    }

    /**
     * Existing sub-entity rows are not deleted before the import. subEntityImport is called even
     * when idList is empty.
     */
    @Override
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        List<EntityMappingInfo> subEntityList = this.getSubEntityList();
        if (subEntityList != null && !subEntityList.isEmpty()) {
            for (EntityMappingInfo subEntityInfo : subEntityList) {
                // The id list is logged once per mapping.
                logger.info("特殊人员处理{}", JSONObject.toJSONString(idList));
                this.subEntityImport(idList, dataMap, outputParams, subEntityInfo);
            }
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
