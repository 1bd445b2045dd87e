/*
 * Imports and exports code rules as JSON data packets, with two sub-entities handled by the base
 * class. Before import, the current user's import permission is checked, and the result becomes
 * the output's success flag. After import, each saved rule's sequence step is compared with the
 * step in the packet. When the two match and are positive, that step is pushed to every max-serial
 * record of the rule through a CodeRuleSigner.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * @descreption 编码规则
 */
public class CodeRuleImpl extends JsonSupportSubEntityImpl {

    /**
     * Attribute type value that marks the rule entry whose step is compared. Entries loaded from
     * the database and entries in the packet are both matched against it.
     */
    private static final String CODE_RULE_TYPE_SEQ = "16";
    /**
     * App id passed to the permission check together with the form and entity of the guide.
     */
    private static final String CHECKRIGHT_APPID = "18XR3MJ0W0ET";

    /**
     * Each sub-entity is mapped by a reference field and id. No save type is given for these
     * mappings.
     */
    @Override
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>();
        entityMappingInfoList.add(new EntityMappingInfo("bos_coderuleappcondpro","property_id","id"));
        entityMappingInfoList.add(new EntityMappingInfo("bos_crappcondprovalue","propertyvalue_id","id"));
        return entityMappingInfoList;
    }

    /**
     * Expects param to carry a DynamicObject under guideInfo, whose page.number and name give the
     * form and entity to check. The parent step runs first, and its success flag is then replaced
     * by the permission result, so a user without rights gets false.
     */
    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        super.beforeImportPacket(sdpInputParams, sdpOutputParams);
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        String formId = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        // 校验当前用户的导入权限
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), CHECKRIGHT_APPID, formId, entityName, sdpOutputParams,
                "47156aff000000ac","4715a0df000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    @Override
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        // The saved rules are reloaded by id so that the stored step can be read after the save.
        DynamicObject[] codeRules = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("bos_coderule"));
        for (DynamicObject codeRule : codeRules) {
            DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
            String id = codeRule.getString("id");
            // Starts at 0, meaning no sequence entry was found. If several entries have the
            // sequence type, the last one's step is used.
            int databaseStep = 0;
            for (DynamicObject ruleEntryObj : ruleEntry) {
                String attributeType = ruleEntryObj.getString("attributetype");
                if (attributeType.equals(CODE_RULE_TYPE_SEQ)) {
                    databaseStep = ruleEntryObj.getInt("step");
                }
            }
            // The packet entry is read using the same id string as the loaded rule.
            JSONObject codeRuleObj =  dataMap.getJSONObject(id);
            JSONObject codeRuleData = codeRuleObj.getJSONObject("data");
            JSONArray ruleEntryArr = codeRuleData.getJSONArray("ruleentry");
            int newStep = 0;
            for (int i = 0; i < ruleEntryArr.size(); i++) {
                JSONObject ruleEntryObj = ruleEntryArr.getJSONObject(i);
                String attributeType = ruleEntryObj.getString("attributetype");
                if (attributeType.equals(CODE_RULE_TYPE_SEQ)) {
                    newStep = ruleEntryObj.getIntValue("step");
                }
            }
            // Example: stored step 2 and packet step 2 trigger the update. Stored 2 with packet 3,
            // or stored 0, skip it.
            if (databaseStep > 0 && databaseStep ==  newStep) {
                updateStepForSortItems(id, databaseStep);
            }
        }
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

    /**
     * Main code rule records are saved with SAVE.
     */
    @Override
    protected BatchSaveType getBatchSaveType() {
        return JsonDataPacketImpl.BatchSaveType.SAVE;
    }

    /**
     * 更新编码规则每个排序维度下面的步长
     * @param codeRuleId 编码规则ID
     * @param newStep 步长
     */
    private void updateStepForSortItems(String codeRuleId, Integer newStep) {
        // There is one max-serial row per sort item value of the rule. Each row gets the step
        // through its own new signer instance.
        QFilter qf = new QFilter("coderuleid", "=", codeRuleId);
        DynamicObject[] codeRuleMaxSerial = BusinessDataServiceHelper.load("bos_coderule_maxserial",
                "sortitemvalue", new QFilter[]{qf});
        for (DynamicObject maxSerial : codeRuleMaxSerial) {
            String sortItemValue = maxSerial.getString("sortitemvalue");
            CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance();
            codeRuleSigner.updateStep(codeRuleId, sortItemValue, newStep);
        }

    }

}
