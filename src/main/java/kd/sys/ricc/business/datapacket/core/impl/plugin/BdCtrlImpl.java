/*
 * Imports and exports base-data control strategies, with bd_bddefctrlstrtgy as the main entity and
 * two sub-entities. When sub-entity content is gathered, strategy rows are reached through
 * bd_basedataview relations that match each record's base data and control view, and are grouped
 * under the record's id. On import, only admin users who pass the permission check proceed. For
 * each record, the base data's view relation is created or repointed, each strategy rule's
 * organization is checked against that view's enabled, unfrozen organizations, and the rule is
 * rebound to the relation and saved. After each batch, the plugin and local control caches are
 * refreshed.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.Propagation;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 基础资料控制
 */
public class BdCtrlImpl extends JsonSupportSubEntityImpl {
    private static final Log logger = LogFactory.getLog(BdCtrlImpl.class);

    /**
     * Entity and field names shared by the export queries and the import rebinding; the _id names
     * read the id of the same reference fields.
     */
    private static final String BD_DEF_CTRL_STRATEGY = "bd_bddefctrlstrtgy";
    private static final String BD_BASE_DATA_VIEW = "bd_basedataview";
    private static final String CTRL_VIEW_ID = "ctrlview_id";
    private static final String BASE_DATA_ID_ID = "basedataid_id";
    private static final String BASE_DATA_ID = "basedata_id";
    private static final String BD_CTRL_STRATEGY = "bd_bdctrlstrtgy";
    private static final String CTRL_VIEW = "ctrlview";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return jsonExportPacket(sdpInputParams, false);
    }

    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        entityMappingInfoList.add(new EntityMappingInfo("bd_ctrlstgyfieldcfg", BASE_DATA_ID_ID, BASE_DATA_ID, ",number," + BASE_DATA_ID));
        // This entry passes null for both link fields because its rows are found through view
        // relations in getBatchSubContentMap and written in subEntityImport, not through the
        // parent's generic path.
        entityMappingInfoList.add(new EntityMappingInfo("bd_bdctrlstrtgy", null, null, ",basedataview_id,cu", BatchSaveType.SAVE));
        return entityMappingInfoList;
    }

    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        // 1.检查权限
        super.beforeImportPacket(sdpInputParams, sdpOutputParams);
        // The input params must carry a guideInfo object; its page number, name and page app id
        // are passed to the permission check below.
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        String formId = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        String appId = guideInfo.getString("page.bizappid");

        // 只能管理员导入管控策略
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            String permTips = ResManager.loadKDString("管理员才可以设置管控策略，请添加权限后再试", "BdCtrlImpl_1", "sys-ricc-business");
            sdpOutputParams.append(permTips).append('\n');
            sdpOutputParams.setSuccess(false);
            return;
        }

        // The success flag is set to the result of this check, so an admin who lacks this
        // permission item still fails.
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId,
                formId, entityName, sdpOutputParams, "47150e89000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    @Override
    protected String getEntityNumber(Map<String, Object> customParam) {
        // The main entity is always bd_bddefctrlstrtgy, whatever customParam holds.
        return BD_DEF_CTRL_STRATEGY;
    }

    @Override
    protected int getImportBatchSize() {
        return 1;
    }

    @Override
    protected String getKeyFields() {
        return BASE_DATA_ID_ID;
    }

    @Override
    protected Propagation getImportTransactionType() {
        return Propagation.REQUIRED;
    }

    @Override
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData, Map<String, Object> batchContentMap,
                                                                     EntityMappingInfo entityMappingInfo) {
        String entityNumber = entityMappingInfo.getEntityNumber();
        // Only the strategy sub-entity is resolved through view relations; every other sub-entity
        // uses the parent's mapping.
        if (BD_CTRL_STRATEGY.equals(entityNumber)) {
            return getControlStrategeDataMap(batchData);
        }
        return super.getBatchSubContentMap(batchData, batchContentMap, entityMappingInfo);
    }

    /**
     * 获取主数据和管控规则的对应关系
     *
     * @param batchData 批量数据
     * @return 批量数据对应的管控规则的对应关系
     */
    private Map<String, Map<String, Object>> getControlStrategeDataMap(DynamicObject[] batchData) {
        // 通过主数据视图关系找到对应的管控策略
        Map<String, List<Object>> viewRelationMainAndSubValueMap = getViewRelationMainAndSubValueMap(batchData);
        // This is empty only when the batch is empty, because every record gets an entry even if
        // no view relation matches it.
        if (viewRelationMainAndSubValueMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // Loads the strategy rows whose basedataview_id is among the collected relation ids, then
        // regroups them under each main record id.
        Map<String, Object> batchSubDataMap = batchExportData(BD_CTRL_STRATEGY, "basedataview_id",
                viewRelationMainAndSubValueMap);
        return getMainIdAndSubDataMap("basedataview_id", viewRelationMainAndSubValueMap, batchSubDataMap);
    }

    /**
     * 获取主数据和视图关系的对应
     *
     * @param batchData 批量数据
     * @return 主数据id和视图关系id列表的对应
     */
    private Map<String, List<Object>> getViewRelationMainAndSubValueMap(DynamicObject[] batchData) {
        // 根据视图关系导管控策略
        Set<String> entitySet = Arrays.stream(batchData)
                .map(p -> p.getString(BASE_DATA_ID_ID))
                .collect(Collectors.toSet());
        Set<Long> ctlViewSet = Arrays.stream(batchData)
                .map(p -> p.getLong(CTRL_VIEW_ID))
                .collect(Collectors.toSet());
        // The two IN conditions form a cross product. With records (A, X) and (B, Y), a relation
        // (A, Y) also passes, so the loop below pairs each record only with relations that match
        // both of its values.
        QFilter qFilter = new QFilter(BASE_DATA_ID, QCP.in, entitySet);
        qFilter.and(new QFilter(CTRL_VIEW, QCP.in, ctlViewSet));

        // 查询匹配的视图关系
        List<Object> baseDataViewIdList = QueryServiceHelper.queryPrimaryKeys(BD_BASE_DATA_VIEW, qFilter.toArray(),
                null, -1);
        // Full relation objects are loaded so that id, basedata_id and ctrlview_id can be compared
        // for each record.
        DynamicObject[] viewRelationArr = BusinessDataServiceHelper.load(baseDataViewIdList.toArray(),
                EntityMetadataCache.getDataEntityType(BD_BASE_DATA_VIEW));
        Map<String, List<Object>> subContentMap = new HashMap<>(batchData.length);

        // 对子实体赋值id
        for (DynamicObject data : batchData) {
            String id = data.getString("id");
            String baseDataId = data.getString(BASE_DATA_ID_ID);
            String ctrlViewId = data.getString(CTRL_VIEW_ID);
            List<Object> subDataList = new ArrayList<>(4);
            // The list is stored before matching, so a record with no matching relation still maps
            // to an empty list.
            subContentMap.put(id, subDataList);
            for (DynamicObject dynamicObject : viewRelationArr) {
                Object relationId = dynamicObject.get("id");
                String relationBaseDataId = dynamicObject.getString(BASE_DATA_ID);
                String relationCtrlViewId = dynamicObject.getString(CTRL_VIEW_ID);
                // Ids are compared as strings. Two records with the same base data and control
                // view receive the same relation ids.
                if (baseDataId.equals(relationBaseDataId) && ctrlViewId.equals(relationCtrlViewId)) {
                    subDataList.add(relationId);
                }
            }
        }
        return subContentMap;
    }

    @Override
    protected void subEntityImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams,
                                   EntityMappingInfo subEntityInfo) {
        String entityNumber = subEntityInfo.getEntityNumber();
        // Sub-entities other than bd_bdctrlstrtgy go through the parent's import unchanged.
        if (!BD_CTRL_STRATEGY.equals(entityNumber)) {
            super.subEntityImport(idList, dataMap, outputParams, subEntityInfo);
            return;
        }
        final String keyFields = subEntityInfo.getKeyFields();
        final BatchSaveType batchSaveType = subEntityInfo.getBatchSaveType();
        for (Object id : idList) {
            // Each dataMap entry is keyed by the id's string form. It holds "bd" with reference
            // values and "subData" keyed by sub-entity number; records without strategy rows are
            // skipped.
            Map<String, Object> allData = (Map<String, Object>) dataMap.get(id.toString());
            Map<String, Object> mainBdMap = (Map<String, Object>) allData.get("bd");
            Map<String, Object> subDataMap = (Map<String, Object>) allData.get("subData");
            if (subDataMap == null || subDataMap.isEmpty()) {
                // 没有子实体数据
                continue;
            }
            Map<String, Object> entityDataMap = (Map<String, Object>) subDataMap.get(entityNumber);
            if (entityDataMap == null || entityDataMap.isEmpty()) {
                // 只有主实体数据，没有对应的子实体数据
                continue;
            }
            // Reference values are lists. Index 3 is read as the number here and for cu below, and
            // index 2 later receives the new view relation id.
            List<String> baseData = (List<String>) mainBdMap.get("basedataid");
            List<String> ctrlViewList = (List<String>) mainBdMap.get("ctrlview");
            String baseDataNumber = baseData.get(3);
            String ctrlViewNumber = ctrlViewList.get(3);

            // 维护主数据视图
            DynamicObject ctrlView = BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id,name,number",
                    new QFilter("number", QCP.equals, ctrlViewNumber).toArray());
            // The relation is saved before the rules are rewritten, so its id is available to put
            // into each rule.
            DynamicObject baseView = newOrUpdateRelationView(ctrlView, baseDataNumber);
            // 获取有效组织的列表
            List<String> viewOrgNumberList = getOrgByViewNumber(ctrlViewNumber);

            // 主数据视图改变后，替换子实体中的视图
            for (Map.Entry<String, Object> ctrlRuleEntryData : entityDataMap.entrySet()) {
                Map<String, Object> entityAllData = (Map<String, Object>) ctrlRuleEntryData.getValue();
                Map<String, Object> entityBdMap = (Map<String, Object>) entityAllData.get("bd");
                List<String> cu = (List<String>) entityBdMap.get("cu");
                String orgNumber = cu.get(3);
                // Example: if the view holds organizations 01 and 02 and a rule's cu number is 03,
                // a message naming the base data, view and organization is appended, and a
                // RiccBizException stops the import.
                if (!viewOrgNumberList.contains(orgNumber)) {
                    String entityName = EntityMetadataCache.getDataEntityType(baseDataNumber)
                            .getDisplayName().getLocaleValue();
                    String msgTpl = String.format(ResManager.loadKDString("同步基础资料“%1$s”出错，主数据控制视图“%2$s”中"
                                    + "不存在编码为“%3$s”的组织，无法在基础数据管控策略控制规则新增该组织的控制规则，"
                                    + "请先将该组织加入主数据控制视图中，再重新执行同步 %n", "BdCtrlImpl_0",
                            "sys-ricc-business"), entityName, ctrlView.getString("name"), orgNumber);
                    outputParams.append(msgTpl);
                    throw new RiccBizException(msgTpl);
                }
                // 替换视图
                List<String> baseDataView = (List<String>) entityBdMap.get("basedataview");
                // Both the reference list and the rule's data field are pointed at the saved
                // relation, so the stored rule refers to the view relation for this base data.
                baseDataView.set(2, baseView.getString("id"));
                Map<String, Object> ctrlDataMap = (Map<String, Object>) entityAllData.get("data");
                ctrlDataMap.put("basedataview_id", baseView.getString("id"));
            }
            // Saves all strategy rules of this record at once, using the sub-entity's key fields
            // and save type.
            int successCount = batchImportSave(entityNumber, idList, entityDataMap, outputParams, keyFields
                    , batchSaveType);
            // Example: with 3 rules and 2 saved, an exception reporting both counts is thrown.
            if (successCount < entityDataMap.size()) {
                String error = ResManager.loadKDString("子实体”%1$s“总数 ”%2$s“ 导入成功数量”%3$s“",
                        "JsonSupportSubEntityImpl_0", "sys-ricc-platform",
                        entityNumber, entityDataMap.size(), successCount);
                throw new RiccBizException(error);
            }
        }
    }

    @Override
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {

        for (Object id : idList) {
            // Each imported record's data gives the controlled entity number (basedataid_id) and
            // its sync plugin.
            JSONObject ctrlObj = dataMap.getJSONObject(id.toString());
            JSONObject ctrlData = ctrlObj.getJSONObject("data");
            String entityNumber = ctrlData.getString("basedataid_id");
            String plugin = ctrlData.getString("plugin");

            // 更新同步插件的缓存
            String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
            // A non-blank plugin is cached for the entity. A blank one clears the entity's entry,
            // so an earlier plugin is not kept.
            if (StringUtils.isNotBlank(plugin)) {
                BaseDataCtrlCacheMrg.putCache(type, entityNumber, plugin);
            } else {
                BaseDataCtrlCacheMrg.clearCache(type, entityNumber);
            }
            // 清空本地缓存
            BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityNumber);
        }
    }

    /**
     * 更新或新增主数据视图关系
     *
     * @param ctrlView       管控视图
     * @param baseDataNumber 基础数据编码
     * @return 保存后的视图关系
     */
    private DynamicObject newOrUpdateRelationView(DynamicObject ctrlView, String baseDataNumber) {
        // 新增或者修改视图
        DynamicObject baseView = BusinessDataServiceHelper.loadSingle(BD_BASE_DATA_VIEW, "basedata,ctrlview",
                new QFilter[]{new QFilter("basedata", QCP.equals, baseDataNumber)});
        // Relations are looked up by base data number. An existing one only has its control view
        // replaced; otherwise a new one is built. Either way it is saved at once, and its id is
        // read by the caller.
        if (baseView != null) {
            baseView.set("ctrlview", ctrlView);
        } else {
            baseView = BusinessDataServiceHelper.newDynamicObject(BD_BASE_DATA_VIEW);
            baseView.set("basedata", baseDataNumber);
            baseView.set("ctrlview", ctrlView);
        }
        SaveServiceHelper.save(new DynamicObject[]{baseView});
        return baseView;
    }

    /**
     * 根据视图获取方案获取有效组织的列表
     *
     * @param viewSchemaNumber 方案编码
     * @return 视图下有效组织的编码列表
     */
    private List<String> getOrgByViewNumber(String viewSchemaNumber) {
        // Only organizations of this view schema that are enabled and not frozen are counted.
        QFilter viewFilter = new QFilter("view.number", QCP.equals, viewSchemaNumber);
        viewFilter = viewFilter.and(new QFilter("org.enable", QCP.equals, Boolean.TRUE));
        viewFilter = viewFilter.and(new QFilter("isfreeze", QCP.equals, Boolean.FALSE));


        // The alias lets each row be read by "number".
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org_structure",
                "org.number number", viewFilter.toArray());
        return orgCollection.stream()
                .map(org -> org.getString("number"))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Returns null, so this plugin supplies no extra data.
        return null;
    }
}
