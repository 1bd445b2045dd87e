// Stand-in for the platform's service dispatcher. Only the integration service's resource service
// ("isc", "iscb", "IscResourceService") is there, working on the store: its export gives the rows of
// the ids and the rows they refer to as one JSON text ([{"entity", "name", "isref", "row"}]); its
// import saves such rows and answers one result per row. A dependency whose number the target already
// holds is left out and the rows that refer to it are pointed at the target's row; a row of an entity
// the target does not know fails, and so does a row whose dependency failed.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.world.Store;
import kd.bos.world.World;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = cloud + "/" + app + "/" + service + "/" + method;
        switch (name) {
            case "isc/iscb/IscResourceService/exportResourceByMultiId":
                return exportResources((String) args[0], (List<?>) args[1]);
            case "isc/iscb/IscResourceService/importResourceWithResponse":
                return importResources((String) args[0]);
            default:
                throw new UnsupportedOperationException("no service " + name);
        }
    }

    private static String exportResources(String entity, List<?> ids) {
        List<DynamicObject> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        JSONArray resources = new JSONArray();
        ids.forEach(id -> add(resources, rows, seen, entity, id, false));
        // the rows they refer to, and the rows those refer to
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (p instanceof BasedataProp && !(p instanceof ItemClassProp)) {
                    add(resources, rows, seen, ((BasedataProp) p).getBaseEntityId(), row.get(p.getName() + "_id"), true);
                }
            }
        }
        World.record("isc export " + entity + " " + ids + ": " + resources.size() + " resources");
        return resources.toJSONString();
    }

    private static void add(JSONArray resources, List<DynamicObject> rows, Set<String> seen, String entity, Object id, boolean isRef) {
        DynamicObject row = Store.get().loadRef(entity, id);
        if (row != null && seen.add(entity + "#" + id)) {
            JSONObject resource = new JSONObject(true);
            resource.put("entity", entity);
            resource.put("name", row.getDynamicObjectType().getDisplayName().getLocaleValue());
            resource.put("isref", isRef);
            resource.put("row", Store.toJson(row));
            resources.add(resource);
            rows.add(row);
        }
    }

    private static List<Map<String, Object>> importResources(String content) {
        JSONArray resources = (JSONArray) JSON.parse(content, Feature.OrderedField);
        List<Map<String, Object>> results = new ArrayList<>();
        Map<String, Object> targetIds = new HashMap<>();
        Set<String> failed = new HashSet<>();
        // the export lists each row before the rows it refers to, so they are imported backwards
        for (int i = resources.size() - 1; i >= 0; i--) {
            JSONObject resource = resources.getJSONObject(i);
            String entity = resource.getString("entity");
            JSONObject json = resource.getJSONObject("row");
            String key = entity + "#" + json.get("id");
            boolean isRef = resource.getBooleanValue("isref");
            Map<String, Object> result = new HashMap<>();
            result.put("isref", isRef);
            result.put("entityName", new LocaleString(resource.getString("name")));
            result.put("number", json.getString("number"));
            String error = Store.get().hasType(entity) ? null : "目标环境没有实体" + entity;
            DynamicObject row = error == null ? Store.fromJson(Store.get().type(entity), json) : null;
            for (IDataEntityProperty p : error == null ? row.getDynamicObjectType().getProperties() : List.<IDataEntityProperty>of()) {
                String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() + "#" + row.get(p.getName() + "_id") : "";
                if (failed.contains(ref)) {
                    error = "依赖的数据导入失败";
                } else if (targetIds.containsKey(ref)) {
                    row.set(p.getName() + "_id", targetIds.get(ref));
                }
            }
            if (error == null) {
                List<DynamicObject> same = Store.get().load(entity, new QFilter("number", "=", json.getString("number")).toArray());
                if (!same.isEmpty()) {
                    targetIds.put(key, same.get(0).getPkValue());
                    row.set("id", same.get(0).getPkValue());
                }
                if (isRef && !same.isEmpty()) {
                    result.put("omittedMessage", "目标环境已有相同编码的数据");
                } else {
                    Store.get().save(row);
                }
            } else {
                failed.add(key);
                result.put("error", error);
            }
            result.put("status", error == null ? "success" : "failed");
            World.record("isc import " + entity + " " + json.getString("number") + ": " + result.get("status")
                    + (result.containsKey("omittedMessage") ? " (left out)" : ""));
            results.add(result);
        }
        return results;
    }
}
