// Stand-in for the platform's SQL parameter of DB.update: bound by position; the name is only informative.
package kd.bos.db;

import kd.bos.world.Db;

public class SqlParameter implements Db.Param {
    private final Object value;

    public SqlParameter(int sqlType, Object value) {
        this(null, sqlType, value);
    }

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }
}
