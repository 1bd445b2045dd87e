/*
 * Imports event subscriptions as JSON data packets. After each saved batch, their event numbers
 * are added, grouped by event group, to sets in a distributed cache that mark event caches for
 * clearing.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 事件订阅
 *
 */
public class EventSubscriptionImpl extends JsonDataPacketImpl {

    /**
     * The saved subscriptions are reloaded by id, and their eventnumber values are grouped by the
     * text before the first dot. Numbers without a dot go to defaultGroup. Example: a.b and a.c go
     * to group a, while x goes to defaultGroup.
     */
    @Override
    protected void afterBatchImport(List<Object> ids, JSONObject dataMap, SdpOutputParams outputParams) {
        // 按事件分组登记需清理的evt缓存
        DynamicObject[] savedSubscriptions = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("evt_subscription"));
        Map<String, List<String>> needCachedEvtNumMap = new HashMap<>(ids.size());
        for (DynamicObject o : savedSubscriptions) {
            String evtNumber = o.getString("eventnumber");
            String groupNumber;
            if (evtNumber.contains(".")) {
                // The dot is escaped because split takes a regular expression.
                groupNumber = evtNumber.split("\\.")[0];
            } else {
                groupNumber = "defaultGroup";
            }
            List<String> needRemovedEvent = needCachedEvtNumMap.get(groupNumber);
            if (needRemovedEvent == null) {
                needRemovedEvent = new ArrayList<>();
                needCachedEvtNumMap.put(groupNumber, needRemovedEvent);
            }
            needRemovedEvent.add(evtNumber);
        }
        // The workflow distributed cache is used. Keys take the form
        // accountId.evt.cacheEvent.group, for example 1.evt.cacheEvent.a for account 1 and group
        // a.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
        Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNumMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            String deleteKey = String.format("%s.%s", sb, entry.getKey());
            // Each group's numbers are added to one set under its key with an Integer.MAX_VALUE
            // timeout.
            cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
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
