// Part of the stand-in platform: loads a "world" file (entity types and rows, SQL for the database,
// the current user, form metadata and settings) into the stand-in services, and keeps the effects
// that the stand-in services were asked for so that a run can show them.
package kd.bos.world;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public final class World {
    private static JSONObject world = new JSONObject();
    private static Db db;
    private static int loads;
    private static final List<String> EFFECTS = new ArrayList<>();

    private World() {
    }

    public static void load(String path) {
        try (InputStream in = new FileInputStream(path)) {
            load(Store.parse(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void loadResource(String path) {
        JSONObject json = resource(path);
        if (json == null) {
            throw new IllegalArgumentException("world not found: " + path);
        }
        load(json);
    }

    public static void load(JSONObject json) {
        world = json;
        EFFECTS.clear();
        db = new Db("jdbc:h2:mem:world" + (++loads) + ";DB_CLOSE_DELAY=-1");
        JSONArray sql = json.getJSONArray("sql");
        if (sql != null) {
            sql.forEach(statement -> db.update(statement.toString(), new Object[0]));
        }
        JSONObject entities = json.containsKey("entities") ? json.getJSONObject("entities") : new JSONObject();
        Store store = new Store(entities);
        Store.set(store);
        for (Map.Entry<String, Object> entity : entities.entrySet()) {
            JSONArray rows = ((JSONObject) entity.getValue()).getJSONArray("rows");
            if (rows != null) {
                MainEntityType type = store.type(entity.getKey());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = Store.fromJson(type, rows.getJSONObject(i));
                    store.save(row);
                }
            }
        }
        store.getWrites().clear();
    }

    /** The loaded world file. */
    public static JSONObject get() {
        return world;
    }

    /** The current user: "id", "admin" and the granted permission items "perms" ("appId/formId/itemId"). */
    public static JSONObject user() {
        JSONObject user = world.getJSONObject("user");
        if (user == null) {
            user = new JSONObject();
            world.put("user", user);
        }
        return user;
    }

    public static void record(String effect) {
        EFFECTS.add(effect);
    }

    public static List<String> effects() {
        return EFFECTS;
    }

    public static Db db() {
        if (db == null) {
            db = new Db("jdbc:h2:mem:world0;DB_CLOSE_DELAY=-1");
        }
        return db;
    }

    /** A JSON resource of the classpath (fields in their order), null when there is none. */
    public static JSONObject resource(String path) {
        try (InputStream in = World.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : Store.parse(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
