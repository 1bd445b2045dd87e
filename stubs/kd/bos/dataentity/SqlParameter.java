// Stand-in for the platform's SQL parameter of DB.query: bound by position; the name is only informative.
package kd.bos.dataentity;

import kd.bos.world.Db;

public class SqlParameter implements Db.Param {
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    @Override
    public Object value() {
        return value;
    }
}
