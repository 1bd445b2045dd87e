/*
 * Extends the JSON packet so each main row carries rows of related sub entities in its subData. On
 * export, the after-batch hook gathers each mapping's main field values from the main rows and
 * their entries. It loads the matching sub rows of the whole batch with one query, groups them by
 * main id and stores them under the sub entity number. On import, the last batch hook saves each
 * main row's sub rows with the mapping's key fields and save type. It throws when any of them
 * fails, so importBatch counts the batch as failed. Subclasses supply the mappings; their order
 * sets the order in which sub entities are exported and imported.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 支持子实体的JSON数据包：子实体数据放在主数据的 subData 中（子实体编码 → 子实体id → 数据）。
 * 子实体数据为 subField 的值在主数据（及其分录）mainField 的值之中的数据。
 */
public abstract class JsonSupportSubEntityImpl extends JsonDataPacketImpl {

    /**
     * Called once per export batch and once per import batch.
     */
    protected abstract List<EntityMappingInfo> getSubEntityList();

    @Override
    @SuppressWarnings("unchecked")
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
        super.afterBatchExport(batchData, batchContentMap);
        for (EntityMappingInfo entityMappingInfo : getSubEntityList()) {
            Map<String, Map<String, Object>> subContentMap = getBatchSubContentMap(batchData, batchContentMap, entityMappingInfo);
            for (Map.Entry<String, Map<String, Object>> entry : subContentMap.entrySet()) {
                Map<String, Object> contentMap = (Map<String, Object>) batchContentMap.get(entry.getKey());
                // Mappings share one subData map per main row; every main row receives an entry
                // for each mapping, possibly empty.
                Map<String, Object> subData = (Map<String, Object>) contentMap.computeIfAbsent("subData", k -> new LinkedHashMap<>());
                subData.put(entityMappingInfo.getEntityNumber(), entry.getValue());
            }
        }
    }

    /**
     * 一批主数据的子实体数据：主数据id → (子实体id → 数据)
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData, Map<String, Object> batchContentMap,
                                                                     EntityMappingInfo entityMappingInfo) {
        Map<String, List<Object>> mainToSubValues = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : batchContentMap.entrySet()) {
            Map<String, Object> dataMap = (Map<String, Object>) ((Map<String, Object>) entry.getValue()).get("data");
            // Values are collected per main row, keyed by its id text.
            mainToSubValues.put(entry.getKey(), getFieldValues(dataMap, entityMappingInfo.mainField));
        }
        // One query serves all main rows of the batch; the result is then split per main row.
        Map<String, Object> subData = batchExportData(entityMappingInfo.getEntityNumber(), entityMappingInfo.subField, mainToSubValues);
        return getMainIdAndSubDataMap(entityMappingInfo.subField, mainToSubValues, subData);
    }

    /**
     * 字段在数据及其分录行中的值
     */
    @SuppressWarnings("unchecked")
    private static List<Object> getFieldValues(Map<String, Object> dataMap, String field) {
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            // A match at any depth is taken whole; list values under other keys are searched row
            // by row. Example: field "code" in {"items": [{"code": "A"}, {"code": "B"}]} gives
            // ["A", "B"].
            if (entry.getKey().equals(field) && entry.getValue() != null) {
                values.add(entry.getValue());
            } else if (entry.getValue() instanceof List) {
                for (Object row : (List<Object>) entry.getValue()) {
                    if (row instanceof Map) {
                        values.addAll(getFieldValues((Map<String, Object>) row, field));
                    }
                }
            }
        }
        return values;
    }

    /**
     * 导出子实体中 subField 的值在各主数据值之中的数据：子实体id → 数据
     */
    protected Map<String, Object> batchExportData(String entityNumber, String subField, Map<String, List<Object>> mainToSubValues) {
        Set<Object> values = new HashSet<>();
        // The set removes values shared by several main rows before querying.
        mainToSubValues.values().forEach(values::addAll);
        Map<String, Object> subDataMap = new LinkedHashMap<>();
        // With no values no query is run and the result is empty.
        if (values.isEmpty()) {
            return subDataMap;
        }
        for (DynamicObject data : BusinessDataServiceHelper.load(entityNumber, "id", new QFilter(subField, "in", values).toArray())) {
            subDataMap.put(String.valueOf(data.getPkValue()), convertToMap(data));
        }
        return subDataMap;
    }

    /**
     * 按主数据分组子实体数据：主数据id → (子实体id → 数据)
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Map<String, Object>> getMainIdAndSubDataMap(String subField, Map<String, List<Object>> mainToSubValues,
                                                                      Map<String, Object> subData) {
        Map<String, Map<String, Object>> mainIdAndSubDataMap = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> entry : mainToSubValues.entrySet()) {
            Set<String> values = new HashSet<>();
            // Values are compared as text, so Long 5 and "5" match.
            entry.getValue().forEach(v -> values.add(String.valueOf(v)));
            Map<String, Object> subMap = new LinkedHashMap<>();
            for (Map.Entry<String, Object> sub : subData.entrySet()) {
                Map<String, Object> dataMap = (Map<String, Object>) ((Map<String, Object>) sub.getValue()).get("data");
                // A plain field is stored under its own name and a basedata field under "name_id",
                // so both are tried.
                Object value = dataMap.containsKey(subField) ? dataMap.get(subField) : dataMap.get(subField + "_id");
                if (value != null && values.contains(String.valueOf(value))) {
                    // A sub row matching several main rows is copied under each of them.
                    subMap.put(sub.getKey(), sub.getValue());
                }
            }
            mainIdAndSubDataMap.put(entry.getKey(), subMap);
        }
        return mainIdAndSubDataMap;
    }

    @Override
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        // Runs after the main rows of the batch are saved, inside the same transaction when one is
        // open.
        for (EntityMappingInfo subEntityInfo : getSubEntityList()) {
            subEntityImport(idList, dataMap, outputParams, subEntityInfo);
        }
    }

    /**
     * 导入各主数据的子实体数据；有保存失败的数据时抛出异常
     */
    @SuppressWarnings("unchecked")
    protected void subEntityImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams,
                                   EntityMappingInfo subEntityInfo) {
        String entityNumber = subEntityInfo.getEntityNumber();
        for (Object id : idList) {
            // Packet keys are text; the Long ids made by toId print back as the same key.
            Map<String, Object> allData = (Map<String, Object>) dataMap.get(id.toString());
            Map<String, Object> subDataMap = allData == null ? null : (Map<String, Object>) allData.get("subData");
            if (subDataMap == null || subDataMap.isEmpty()) {
                continue;
            }
            Map<String, Object> entityDataMap = (Map<String, Object>) subDataMap.get(entityNumber);
            if (entityDataMap == null || entityDataMap.isEmpty()) {
                continue;
            }
            // The mapping's key fields and save type apply; null values mean no deletes by key and
            // updates in place.
            int successCount = batchImportSave(entityNumber, idList, entityDataMap, outputParams,
                    subEntityInfo.getKeyFields(), subEntityInfo.getBatchSaveType());
            if (successCount < entityDataMap.size()) {
                String error = ResManager.loadKDString("子实体”%1$s“总数 ”%2$s“ 导入成功数量”%3$s“",
                        "JsonSupportSubEntityImpl_0", "sys-ricc-platform",
                        entityNumber, entityDataMap.size(), successCount);
                // importBatch catches this, rolls the batch back when a transaction is open, and
                // reports the message.
                throw new RiccBizException(error);
            }
        }
    }

    /**
     * 子实体与主实体的对应：子实体 subField 的值取自主实体 mainField 的值
     */
    public static class EntityMappingInfo {
        /**
         * mainField and subField have no getters; the enclosing class reads them directly.
         */
        private final String entityNumber;
        private final String mainField;
        private final String subField;
        private final String keyFields;
        private final BatchSaveType batchSaveType;

        public EntityMappingInfo(String entityNumber, String mainField, String subField) {
            // Without key fields nothing is deleted by key, and without a save type existing sub
            // rows are updated in place.
            this(entityNumber, mainField, subField, null, null);
        }

        public EntityMappingInfo(String entityNumber, String mainField, String subField, String keyFields) {
            this(entityNumber, mainField, subField, keyFields, null);
        }

        public EntityMappingInfo(String entityNumber, String mainField, String subField, String keyFields,
                                 BatchSaveType batchSaveType) {
            this.entityNumber = entityNumber;
            this.mainField = mainField;
            this.subField = subField;
            this.keyFields = keyFields;
            this.batchSaveType = batchSaveType;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getKeyFields() {
            return keyFields;
        }

        public BatchSaveType getBatchSaveType() {
            return batchSaveType;
        }
    }
}
