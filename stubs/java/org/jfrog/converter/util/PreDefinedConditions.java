// Stand-in for the host's schema converter library: conditions read from the database's JDBC metadata.
package org.jfrog.converter.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jfrog.converter.DbDetails;

public final class PreDefinedConditions {

    private PreDefinedConditions() {
    }

    @FunctionalInterface
    public interface Condition {
        boolean isSatisfied(DbDetails dbDetails) throws SQLException;
    }

    @FunctionalInterface
    private interface MetadataQuery {
        ResultSet query(DatabaseMetaData metaData, String schema, String table) throws SQLException;
    }

    @FunctionalInterface
    private interface RowTest {
        boolean test(ResultSet row) throws SQLException;
    }

    public static Condition tableNotExists(String table) {
        return db -> !anyRow(db, table, (md, schema, name) -> md.getTables(null, schema, name, null), row -> true);
    }

    public static Condition primaryKeyNotExists(String table, String primaryKey) {
        return db -> !anyRow(db, table, (md, schema, name) -> md.getPrimaryKeys(null, schema, name),
                row -> primaryKey.equalsIgnoreCase(row.getString("PK_NAME")));
    }

    /**
     * Holds when an index of that name stands on the table over those columns.
     */
    public static Condition indexExists(String table, String index, List<String> columns) {
        return db -> anyRow(db, table, (md, schema, name) -> md.getIndexInfo(null, schema, name, false, false),
                row -> index.equalsIgnoreCase(row.getString("INDEX_NAME"))
                        && columns.stream().anyMatch(row.getString("COLUMN_NAME")::equalsIgnoreCase));
    }

    public static Condition columnNotExists(String table, String column) {
        return db -> !anyRow(db, table, (md, schema, name) -> md.getColumns(null, schema, name, null),
                row -> column.equalsIgnoreCase(row.getString("COLUMN_NAME")));
    }

    public static Condition columnSizeNotMatch(String table, String column, int size) {
        return db -> anyRow(db, table, (md, schema, name) -> md.getColumns(null, schema, name, null),
                row -> column.equalsIgnoreCase(row.getString("COLUMN_NAME")) && row.getInt("COLUMN_SIZE") != size);
    }

    /**
     * Whether the metadata query on the table gives a row that passes the test. Databases keep
     * unquoted names in lower or upper case, so both are asked.
     */
    private static boolean anyRow(DbDetails db, String table, MetadataQuery query, RowTest test) throws SQLException {
        try (Connection connection = db.jdbcHelper().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String schema = connection.getSchema();
            for (String name : List.of(table.toLowerCase(), table.toUpperCase())) {
                try (ResultSet rows = query.query(metaData, schema, name)) {
                    while (rows.next()) {
                        if (test.test(rows)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
