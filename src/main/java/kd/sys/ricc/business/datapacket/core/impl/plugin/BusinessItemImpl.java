/*
 * Exports and imports business item records as JSON data packets, together with two link tables
 * handled as sub-entities: parameter links in bd_busitemrelparam and bill type links in
 * bd_businessitembill. Before records become maps, each record's paramentry and billtypeentry
 * collections are filled from those link tables, so the export carries the relations. After
 * export, the subData of each record is trimmed to rows whose businessitem_id equals that record's
 * key. On import, afterBatchImportForSpecial deletes the existing link rows for the imported ids
 * and then re-imports each sub-entity from the packet.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * @descreption 报账业务类型
 */
public class BusinessItemImpl extends JsonSupportSubEntityImpl {

    /**
     * Used only to log the imported id list during sub-entity import.
     */
    private static final Log logger = LogFactory.getLog(BusinessItemImpl.class);

    /**
     * A null or empty batch is skipped. Each record costs three extra loads in fillBillTypeEntry.
     */
    @Override
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        if (batchData != null && batchData.length > 0) {
            Arrays.stream(batchData).forEach(o -> fillBillTypeEntry(o));
        }
    }

    /**
     * Both link tables are saved with BatchSaveType.SAVE and name businessitem_id in their field
     * string, which ties their rows to a business item. The list order sets the order of delete
     * and re-import in afterBatchImportForSpecial and the order of filtering in afterBatchExport.
     */
    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>(2);
        entityMappingInfoList.add(new EntityMappingInfo("bd_busitemrelparam", "paramnumber_id", "paramid_id", ",businessitem_id,paramid_id", JsonDataPacketImpl.BatchSaveType.SAVE));
        entityMappingInfoList.add(new EntityMappingInfo("bd_businessitembill", "billtype_id", "billtype_id", ",businessitem_id,billtype_id", JsonDataPacketImpl.BatchSaveType.SAVE));
        return entityMappingInfoList;
    }

    /**
     * No step runs before the batch import for this type.
     */
    @Override
    protected void beforeBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
    }

    /**
     * Runs for each sub-entity in list order: existing link rows of every imported business item
     * are deleted, then the packet's rows are imported. Deleting first makes a re-import replace
     * the links rather than add to them. An empty id list skips the delete but still calls
     * subEntityImport.
     */
    @Override
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        List<EntityMappingInfo> subEntityList = this.getSubEntityList();
        if (subEntityList != null && !subEntityList.isEmpty()) {
            for (EntityMappingInfo subEntityInfo : subEntityList) {
                // The id list is logged once per sub-entity, so twice per batch.
                logger.info("报账业务类型子实体处理{}", JSONObject.toJSONString(idList));
                if (CollectionUtils.isNotEmpty(idList)) {
                    // The in filter covers all imported ids, so one delete call per sub-entity
                    // handles the whole batch.
                    DeleteServiceHelper.delete(subEntityInfo.getEntityNumber(), new QFilter[]{new QFilter("businessitem.id", "in", idList)});
                }
                this.subEntityImport(idList, dataMap, outputParams, subEntityInfo);
            }
        }
    }

    /**
     * Entries are appended to the record's collections, so any rows already present stay in place.
     */
    private void fillBillTypeEntry(DynamicObject obj) {
        //业务类型关联的参数
        DynamicObject[] relatedParam = BusinessDataServiceHelper.load("bd_busitemrelparam", "paramid.id,value", new QFilter[]{new QFilter("businessitem.id", "=", obj.getPkValue())});
        DynamicObjectCollection paramentry = obj.getDynamicObjectCollection("paramentry");
        // Each link row becomes one new paramentry row, with paramid copied to paramnumber and
        // value copied to paramvalue.
        for (DynamicObject param : relatedParam) {
            DynamicObject entryObj = paramentry.addNew();
            entryObj.set("paramnumber", param.getDynamicObject("paramid"));
            entryObj.set("paramvalue", param.get("value"));
        }

        //查询所有启用中的单据类型
        DynamicObject[] allBillTypes = BusinessDataServiceHelper.load("er_billtype", "id", new QFilter("enable", "=", true).toArray());

        //查询和业务类型已经关联的单据类型
        DynamicObject[] relatedBillType = BusinessDataServiceHelper.load("bd_businessitembill", "billtype.id", new QFilter[]{new QFilter("businessitem.id", "=", obj.getPkValue())});
        // The keys of the bill types already linked are kept in a set, so checking each enabled
        // type is a single lookup.
        Set<Object> relatedBillTypePks = Stream.of(relatedBillType).map(v -> v.getDynamicObject("billtype").getPkValue()).collect(Collectors.toSet());
        // Only linked types that are also enabled are kept. Example: linked {A, B} and enabled {A,
        // C} keep only A, so a link to the disabled type B is not exported. Keying by the pk
        // collapses duplicates.
        Map<Object, DynamicObject> selectObjMap = new HashMap<>(10);
        for (DynamicObject billType : allBillTypes) {
            if (relatedBillTypePks.contains(billType.getPkValue())) {
                selectObjMap.put(billType.getPkValue(), billType);
            }
        }
        DynamicObjectCollection billTypeEntry = obj.getDynamicObjectCollection("billtypeentry");
        // HashMap iteration order sets the order of the billtypeentry rows, so it does not follow
        // the er_billtype load order. Each added row is marked with setrelate true.
        for (Map.Entry<Object, DynamicObject> entry : selectObjMap.entrySet()) {
            DynamicObject entryObj = billTypeEntry.addNew();
            entryObj.set("billtype", entry.getValue());
            entryObj.set("setrelate", true);
        }
    }

    /**
     * Returns null. This type supplies no data through provideData.
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

    /**
     * Main records use the same SAVE mode as both sub-entities.
     */
    @Override
    protected BatchSaveType getBatchSaveType() {
        return JsonDataPacketImpl.BatchSaveType.SAVE;
    }
    /**
     * The base export runs first. Then, for every sub-entity key present in a record's subData,
     * rows whose data.businessitem_id differs from the record's pk are removed through the
     * iterator, which allows removal during the loop. Example: record 100 holding rows for 100 and
     * 200 keeps only the 100 row. Rows without data are left as they are.
     */
    @Override
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
        super.afterBatchExport(batchData, batchContentMap);
        // The entity numbers are computed once for the whole batch, in getSubEntityList order.
        List<String> entityNumberList = getSubEntityList().stream().map(o -> o.getEntityNumber()).collect(Collectors.toList());
        Arrays.stream(batchData).forEach(o -> {
            Object pkValue = o.getPkValue();
            // batchContentMap is read using the pk converted to a string.
            Map<String, Object> contentMap = (Map<String, Object>) batchContentMap.get(String.valueOf(pkValue));
            //处理子单据
            if (contentMap.get("subData") != null) {
                Map<String, Object> subDataMap = (Map<String, Object>) contentMap.get("subData");
                for (String entityNumber : entityNumberList) {
                    if (subDataMap.get(entityNumber) == null) {
                        continue;
                    }
                    Map<String, Map<String, Object>> entityDataMap = (Map<String, Map<String, Object>>) subDataMap.get(entityNumber);
                    Iterator<Map.Entry<String, Map<String, Object>>> iterator = entityDataMap.entrySet().iterator();
                    //获取子实体导出数据，对于子实体只导出其主实体的子实体数据，其他子实体数据需要去除
                    while (iterator.hasNext()) {
                        Map<String, Object> map = iterator.next().getValue();
                        if (map != null && map.get("data") != null) {
                            Map<String, Object> dataMap = (Map<String, Object>) map.get("data");
                            // Both sides go through String.valueOf, so ids compare as text. A
                            // missing businessitem_id becomes "null", never matches, and the row
                            // is removed.
                            String businessItemId = String.valueOf(dataMap.get("businessitem_id"));
                            if (!StringUtils.equals(businessItemId, String.valueOf(pkValue))) {
                                //去除不是对应主实体的配置
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        });
    }

}
