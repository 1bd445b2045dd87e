// Part of the stand-in platform: the in-memory H2 database behind DB, with one connection whose
// transaction follows the stand-in's TX.
package kd.bos.world;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class Db {
    /** Reads a result set; may throw what JDBC throws. */
    @FunctionalInterface
    public interface Reader<T> {
        T read(ResultSet rs) throws Exception;
    }

    private final Connection connection;

    Db(String url) {
        try {
            connection = DriverManager.getConnection(url, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> T query(String sql, Object[] params, Reader<T> reader) {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            return reader.read(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public int update(String sql, Object[] params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement st = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            st.setObject(i + 1, params[i] instanceof Param ? ((Param) params[i]).value() : params[i]);
        }
        return st;
    }

    void begin() {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    void end(boolean rollback) {
        try {
            if (rollback) {
                connection.rollback();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A parameter object that carries its value (the SqlParameter stand-ins). */
    public interface Param {
        Object value();
    }
}
