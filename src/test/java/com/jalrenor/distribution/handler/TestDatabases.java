package com.jalrenor.distribution.handler;

import host.HostBridge;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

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
     * @return the host's bridge on an empty database of that type, which then holds the host's tables.
     */
    public static HostBridge hostBridge(DbType type) throws Exception {
        Properties settings = new Properties();
        settings.setProperty("db.url", emptyDatabaseUrl(type));
        settings.setProperty("db.user", "root");
        settings.setProperty("service.id", "test-service");
        settings.setProperty("service.version", "7.0.0");
        return new HostBridge(settings);
    }

    public static int count(JdbcHelper jdbcHelper, String sql, Object... args) throws SQLException {
        try (ResultSet row = jdbcHelper.executeSelect(sql, args)) {
            row.next();
            return row.getInt(1);
        }
    }
}
