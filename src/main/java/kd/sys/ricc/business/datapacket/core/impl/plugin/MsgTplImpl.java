/*
 * Keeps the message-template cache in step with imported message templates. beforeBatchImport
 * loads the batch's templates as they were stored before the import, and afterBatchImport reloads
 * them after the import and passes each one to updateCache. The stored copy decides whether old
 * cache keys are deleted first. Then the new template data is put under one key per scene and,
 * when the template has a number, under a number key. storedMsgTpls is shared between the two
 * hooks and is refilled for each batch, so the hook for the same batch must run first.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 消息模板
 *
 */
public class MsgTplImpl extends JsonDataPacketImpl {
    private static final Log logger = LogFactory.getLog(MsgTplImpl.class);
    private static final String NUMBER = "number";
    private static final String MSGTYPE = "msgtype";
    private static final String MSGCHANNEL = "msgchannel";
    private static final String MSGENTITY = "msgentity";
    private static final String MSGSCENE = "msgscene";
    private static final String MSGTEMPLATE = "msgtemplate";
    private static final String BIZPLUGIN = "bizPlugin";
    private static final String TPLCONTENT = "tplContent";
    private static final String MSG_TEMPLATE = "msg_template";

    /**
     * The batch's templates as stored before the import, by id.
     */
    private final Map<Object, DynamicObject> storedMsgTpls = new HashMap<>();

    /**
     * Reads the templates that the batch will overwrite, so that their cache keys can be deleted.
     */
    @Override
    protected void beforeBatchImport(List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams) {
        // Clearing first means an entry can only come from the current batch, so a template seen
        // in an earlier batch is not taken for a modified one.
        storedMsgTpls.clear();
        // Only templates found by this load get an entry, and updateCache treats an id without one
        // as a newly created template.
        for (DynamicObject msgTpl : BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(MSG_TEMPLATE))) {
            storedMsgTpls.put(msgTpl.getPkValue(), msgTpl);
        }
    }

    /**
     * Reloads the templates after the import, so the cache values come from the imported data and
     * not from the copies kept in storedMsgTpls.
     */
    @Override
    protected void afterBatchImport(List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams) {
        DynamicObject[] msgTpls = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(MSG_TEMPLATE));
        for (DynamicObject msgTpl : msgTpls) {
            updateCache(msgTpl);
        }
    }

    /**
     * 更新缓存
     *
     * @param msgTpl
     */
    private void updateCache(DynamicObject msgTpl){
        // 判断是否为修改状态
        DynamicObject orginalMsgTpl = storedMsgTpls.get(msgTpl.getPkValue());
        // Both conditions are needed: a template must have been read back from the database now
        // and must also have had a stored copy before the import. A template first created by this
        // batch has no stored copy, so there are no old keys to delete.
        boolean isModify = msgTpl.getDataEntityState().getFromDatabase() && orginalMsgTpl != null;
        // For templates stored before the import, the scene/type/channel/entity keys and the number
        // key are deleted before new values are put. The keys are built from the stored template,
        // as it was before the import.
        if (isModify) {
            // 状态修改先删除原有key
            String[] orginalScene = orginalMsgTpl.getString(MSGSCENE).split(",");
            String orginalEntity = orginalMsgTpl.getDynamicObject(MSGENTITY).getString(NUMBER);
            String orginalType = orginalMsgTpl.getString(MSGTYPE);
            String orginalChannel = orginalMsgTpl.getString(MSGCHANNEL);
            // Holds one key per stored scene plus at most one number key, so twice the scene count
            // is always enough room.
            List<String> cacheKeys = new ArrayList<>(orginalScene.length*2);
            for (String s : orginalScene) {
                String k = MsgServiceCacheHelper.getTemplateCacheKey(orginalType,orginalChannel,s,orginalEntity);
                cacheKeys.add(k);
            }
            // The number key is deleted only when the old number is non-blank, matching the
            // condition under which it is put at the end of this method.
            String number = orginalMsgTpl.getString(NUMBER);
            if(StringUtils.isNotBlank(number)){
                String k = MsgServiceCacheHelper.getTemplateCacheKey(number);
                cacheKeys.add(k);
            }
            String[] deleteCacheKeys = cacheKeys.toArray(new String[0]);
            // The delete has to come before the puts below. If the old and new template share a
            // key, for example the same type, channel, scene and entity, deleting afterwards would
            // remove the value just written.
            MsgServiceCacheHelper.deleteCache(deleteCacheKeys);
            logger.info("修改状态下删除的key--"+Arrays.toString(deleteCacheKeys));
        }

        String bizPlugin = msgTpl.getString(BIZPLUGIN);
        String entityNumber = msgTpl.getDynamicObject(MSGENTITY).getString(NUMBER);
        String msgType = msgTpl.getString(MSGTYPE);
        String msgChannel = msgTpl.getString(MSGCHANNEL);
        String msgScene = msgTpl.getString(MSGSCENE);
        String templateNumber = msgTpl.getString(NUMBER);
        ILocaleString msgTplStr = msgTpl.getLocaleString(MSGTEMPLATE);
        // Copies every language's text and adds a "commonlang" entry holding the text for the
        // current session language.
        ILocaleString tplContent = new LocaleString();
        tplContent.putAll(msgTplStr);
        tplContent.put("commonlang", msgTplStr.get(Lang.get().toString()));
        Map<String, Object> cacheData = new HashMap<>(8);
        // The locale text is serialized to JSON on its own and then serialized again as part of
        // cacheData at each put.
        cacheData.put(TPLCONTENT, SerializationUtils.toJsonString(tplContent));
        cacheData.put(BIZPLUGIN, bizPlugin);
        cacheData.put("tplNumber", templateNumber);
        // Each comma-separated scene gets its own key with the same payload; for example "a,b"
        // gives two puts, for scene "a" and scene "b".
        String[] sceneArray = msgScene.split(",");
        for (String scene : sceneArray) {
            MsgServiceCacheHelper.putTemplateCache(msgType, msgChannel, scene, entityNumber, SerializationUtils.toJsonString(cacheData));
        }
        // A blank number gets no number key, so such a template is reachable only through its
        // scene keys.
        if (StringUtils.isNotBlank(templateNumber)) {
            MsgServiceCacheHelper.putTemplateCache(templateNumber, SerializationUtils.toJsonString(cacheData));
        }
    }

    /**
     * Supplies no data of its own here and returns null to the caller.
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> map) {
        return null;
    }
}
