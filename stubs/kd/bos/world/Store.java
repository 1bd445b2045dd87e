// Part of the stand-in platform: the in-memory store of entity rows that the data services read and
// write. Rows are held with references as ids; a rolled-back transaction undoes the writes made in it.
package kd.bos.world;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Store current = new Store(new JSONObject());

    private final JSONObject definitions;
    private final Map<String, MainEntityType> types = new HashMap<>();
    private final Map<String, Map<String, DynamicObject>> rows = new HashMap<>();
    private final List<String> writes = new ArrayList<>();
    private final Deque<Runnable> undo = new ArrayDeque<>();
    private int txDepth;
    private boolean rollbackOnly;
    private long nextId = 100000001L;

    Store(JSONObject definitions) {
        this.definitions = definitions;
    }

    public static Store get() {
        return current;
    }

    static void set(Store store) {
        current = store;
    }

    /** The entity type, from the world's definitions or the project's own (resource entity/NAME.json). */
    public MainEntityType type(String entity) {
        MainEntityType type = types.get(entity);
        if (type == null) {
            JSONObject def = definitions.getJSONObject(entity);
            if (def == null || !def.containsKey("fields")) {
                def = World.resource("entity/" + entity + ".json");
            }
            if (def == null) {
                throw new IllegalArgumentException("entity type not found: " + entity);
            }
            type = new MainEntityType(entity, def.getString("name"));
            type.getProperties().add(new DynamicProperty("id", def.getString("pk") == null ? "long" : def.getString("pk"), "ID"));
            addFields(type, def.getJSONObject("fields"));
            types.put(entity, type);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                DynamicObjectType item = new DynamicObjectType(key, key);
                item.getProperties().add(new DynamicProperty("id", "long", "ID"));
                addFields(item, (JSONObject) field.getValue());
                type.getProperties().add(new EntryProp(key, item, key));
                continue;
            }
            String[] spec = field.getValue().toString().split("\\|", 2);
            String caption = spec.length > 1 ? spec[1] : null;
            String[] kind = spec[0].split(":", 2);
            if ("ref".equals(kind[0])) {
                type.getProperties().add(new BasedataProp(key, kind[1], caption));
            } else if ("mulref".equals(kind[0])) {
                type.getProperties().add(new MulBasedataProp(key, kind[1], caption));
            } else if ("itemclass".equals(kind[0])) {
                type.getProperties().add(new ItemClassProp(key, kind[1], caption));
            } else {
                type.getProperties().add(new DynamicProperty(key, kind[0], caption));
            }
        }
    }

    public boolean hasType(String entity) {
        return types.containsKey(entity) || definitions.containsKey(entity)
                || World.class.getClassLoader().getResource("entity/" + entity + ".json") != null;
    }

    private Map<String, DynamicObject> table(String entity) {
        JSONObject def = definitions.getJSONObject(entity);
        if (def != null && def.containsKey("table")) {
            return fromTable(type(entity), def.getString("table"));
        }
        return rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The rows of an entity kept in a database table ("table" in its definition), read anew each time: each field
     *  is the column of its name in any case. Rows are written there with SQL, not through the store. */
    private static Map<String, DynamicObject> fromTable(MainEntityType type, String sqlTable) {
        return World.db().query("SELECT * FROM " + sqlTable, null, rs -> {
            Map<String, DynamicObject> result = new LinkedHashMap<>();
            while (rs.next()) {
                Map<String, Object> json = new HashMap<>();
                for (IDataEntityProperty p : type.getProperties()) {
                    json.put(p.getName(), rs.getObject(p.getName()));
                }
                DynamicObject row = fromJson(type, json);
                result.put(String.valueOf(row.getPkValue()), row);
            }
            return result;
        });
    }

    /** The stored rows of an entity, as held (not copies). */
    public Collection<DynamicObject> rows(String entity) {
        return table(entity).values();
    }

    public DynamicObject loadRef(String entity, Object id) {
        if (entity == null || id == null || !hasType(entity)) {
            return null;
        }
        DynamicObject row = table(entity).get(String.valueOf(id));
        return row == null ? null : loaded(row);
    }

    /** Copies of the rows that match all filters. */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.matchAll(filters, row)) {
                result.add(loaded(row));
            }
        }
        return result;
    }

    private static DynamicObject loaded(DynamicObject row) {
        DynamicObject copy = copy(row, row.getDynamicObjectType());
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    public void save(DynamicObject row) {
        String entity = row.getDynamicObjectType().getName();
        Map<String, DynamicObject> table = table(entity);
        if (row.getPkValue() == null || "0".equals(String.valueOf(row.getPkValue()))) {
            row.set("id", newId(row.getDynamicObjectType()));
        }
        assignEntryIds(row);
        String key = String.valueOf(row.getPkValue());
        DynamicObject old = table.put(key, copy(row, row.getDynamicObjectType()));
        row.getDataEntityState().setFromDatabase(true);
        writes.add("saved " + entity + " " + key);
        undo.push(() -> {
            if (old == null) {
                table.remove(key);
            } else {
                table.put(key, old);
            }
        });
    }

    public int delete(String entity, QFilter[] filters) {
        Map<String, DynamicObject> table = table(entity);
        List<String> keys = new ArrayList<>();
        table.forEach((k, row) -> {
            if (QFilter.matchAll(filters, row)) {
                keys.add(k);
            }
        });
        for (String key : keys) {
            DynamicObject old = table.remove(key);
            writes.add("deleted " + entity + " " + key);
            undo.push(() -> table.put(key, old));
        }
        return keys.size();
    }

    private void assignEntryIds(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && row.getValues().get(p.getName()) instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) row.getValues().get(p.getName())) {
                    if (item.getPkValue() == null) {
                        item.set("id", nextId++);
                    }
                    assignEntryIds(item);
                }
            }
        }
    }

    private Object newId(DynamicObjectType type) {
        String entity = type.getName();
        while (table(entity).containsKey(String.valueOf(nextId))) {
            nextId++;
        }
        long id = nextId++;
        return type.isStringKey() ? String.valueOf(id) : (Object) id;
    }

    /** Opens a transaction level; the outermost level keeps or undoes what was written in it. */
    public void begin() {
        if (txDepth++ == 0) {
            undo.clear();
            rollbackOnly = false;
            World.db().begin();
        }
    }

    public void end(boolean rollback) {
        rollbackOnly |= rollback;
        if (--txDepth == 0) {
            World.db().end(rollbackOnly);
            if (rollbackOnly) {
                while (!undo.isEmpty()) {
                    undo.pop().run();
                }
                writes.add("rolled back");
            }
        }
    }

    public List<String> getWrites() {
        return writes;
    }

    /** A deep copy with the given type; references are kept as ids. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject && copy.getProperty(e.getKey()) instanceof BasedataProp) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                IDataEntityProperty p = copy.getProperty(e.getKey());
                DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                        : ((DynamicObjectCollection) v).getDynamicObjectType();
                DynamicObjectCollection items = new DynamicObjectCollection(itemType);
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    items.add(copy(item, itemType));
                }
                v = items;
            } else if (v instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) v);
                v = text;
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }

    /** The row as JSON: references as "KEY_id", entries as lists of rows, texts as maps by locale. */
    public static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = row.getProperty(e.getKey());
            if (p instanceof BasedataProp) {
                json.put(e.getKey() + "_id", v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray items = new JSONArray();
                ((DynamicObjectCollection) v).forEach(item -> items.add(toJson(item)));
                json.put(e.getKey(), items);
            } else if (v instanceof DynamicObject) {
                json.put(e.getKey(), toJson((DynamicObject) v));
            } else {
                json.put(e.getKey(), v);
            }
        }
        return json;
    }

    /** A row of the type from JSON in the form toJson writes (world rows may also give a reference as "KEY"). */
    public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(key);
            IDataEntityProperty base = key.endsWith("_id") ? type.getProperty(key.substring(0, key.length() - 3)) : null;
            if (p == null && base instanceof BasedataProp) {
                p = base;
                key = base.getName();
            }
            if (p instanceof MulBasedataProp && v instanceof List) {
                DynamicObjectCollection items = new DynamicObjectCollection(((EntryProp) p).getItemType());
                for (Object item : (List<?>) v) {
                    items.add(item instanceof Map ? fromJson(items.getDynamicObjectType(), cast(item))
                            : fromJson(items.getDynamicObjectType(), Map.of("fbasedataid_id", item)));
                }
                v = items;
            } else if (p instanceof EntryProp && v instanceof List) {
                DynamicObjectCollection items = new DynamicObjectCollection(((EntryProp) p).getItemType());
                ((List<?>) v).forEach(item -> items.add(fromJson(items.getDynamicObjectType(), cast(item))));
                v = items;
            } else if (p instanceof DynamicProperty && v != null) {
                v = convert(((DynamicProperty) p).getKind(), v);
            }
            row.getValues().put(key, v);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Object convert(String kind, Object v) {
        switch (kind) {
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "bool":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
            case "decimal":
                return new java.math.BigDecimal(v.toString());
            case "text":
                return v.toString();
            case "locale":
                if (v instanceof Map) {
                    LocaleString text = new LocaleString();
                    ((Map<?, ?>) v).forEach((k, t) -> text.put(k.toString(), t == null ? null : t.toString()));
                    return text;
                }
                return new LocaleString(v.toString());
            default:
                return v;
        }
    }

    static JSONObject parse(InputStream in) throws IOException {
        return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
    }
}
