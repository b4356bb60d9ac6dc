// Stand-in for the host's storage library: plain JDBC over one database, a connection per call.
package org.jfrog.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * A '#' in the SQL stands for as many placeholders as the next Collection argument has elements,
 * which bind in its place; any other argument binds as one value.
 */
public class JdbcHelper {
    private final String url;
    private final String user;
    private final String password;

    public JdbcHelper(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * @return the rows, still readable after the connection is closed.
     */
    public ResultSet executeSelect(String sql, Object... args) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, args);
             ResultSet resultSet = statement.executeQuery()) {
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(resultSet);
            return rows;
        }
    }

    public int executeUpdate(String sql, Object... args) throws SQLException {
        try (Connection connection = getConnection();
             PreparedStatement statement = prepare(connection, sql, args)) {
            return statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] args) throws SQLException {
        List<Object> values = new ArrayList<>();
        for (Object arg : args) {
            if (arg instanceof Collection<?> collection && sql.contains("#")) {
                values.addAll(collection);
                sql = sql.replaceFirst("#", String.join(", ", Collections.nCopies(collection.size(), "?")));
            } else {
                values.add(arg);
            }
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == null) {
                statement.setNull(i + 1, statement.getParameterMetaData().getParameterType(i + 1));
            } else {
                statement.setObject(i + 1, values.get(i));
            }
        }
        return statement;
    }
}
