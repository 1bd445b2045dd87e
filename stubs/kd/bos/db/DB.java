// Stand-in for the platform's SQL access: runs the SQL on the world's in-memory H2 database.
package kd.bos.db;

import kd.bos.world.World;

public class DB {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return World.db().query(sql, params, handler::handle);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return World.db().update(sql, params);
    }
}
