package com.jalrenor.distribution.handler;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.model.ArtifactoryDetails;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfrog.converter.DbDetails;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

import static org.jfrog.converter.util.PreDefinedConditions.tableNotExists;

/**
 * Empty databases for tests: PostgreSQL on 127.0.0.1:5432 (user root) and embedded Derby.
 */
public final class TestDatabases {
    public static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/";
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestDatabases() {
    }

    /**
     * @return the JDBC URL of a database of that type, emptied for this call.
     */
    public static String emptyDatabaseUrl(DbType type) throws SQLException {
        String name = "dh_test_" + COUNTER.incrementAndGet();
        if (type == DbType.DERBY) {
            return "jdbc:derby:memory:" + name + "_" + System.nanoTime() + ";create=true";
        }
        try (Connection connection = DriverManager.getConnection(POSTGRES + "postgres", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
            statement.execute("CREATE DATABASE " + name);
        }
        return POSTGRES + name;
    }

    /**
     * @return a helper on an empty database that holds the host's tables.
     */
    public static JdbcHelper withHostTables(DbType type) throws Exception {
        JdbcHelper jdbcHelper = new JdbcHelper(emptyDatabaseUrl(type), "root", "");
        new CommonScriptFileDbConverter("host_tables", tableNotExists("artifact_bundles"))
                .convert(new DbDetails(type, jdbcHelper));
        return jdbcHelper;
    }

    /**
     * A bridge that answers the database, its type and the host details, and nothing else.
     */
    public static DistributionHandlerBridgeToArtifactory storageBridge(DbType type, JdbcHelper jdbcHelper) {
        return (DistributionHandlerBridgeToArtifactory) Proxy.newProxyInstance(TestDatabases.class.getClassLoader(),
                new Class<?>[]{DistributionHandlerBridgeToArtifactory.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getDatabaseType" -> type;
                    case "getJdbcHelper" -> jdbcHelper;
                    case "getArtifactoryDetails" -> new ArtifactoryDetails("7.0.0", "test-service");
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    public static int count(JdbcHelper jdbcHelper, String sql, Object... args) throws SQLException {
        try (ResultSet row = jdbcHelper.executeSelect(sql, args)) {
            row.next();
            return row.getInt(1);
        }
    }
}
