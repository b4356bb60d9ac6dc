// Stand-in for the host's schema converter library: a step that runs a SQL script for the database type.
package org.jfrog.converter.predefined;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.util.PreDefinedConditions.Condition;

/**
 * Runs the resource conversion/{database type}/{script name}.sql, its statements split on ';',
 * when the condition holds.
 */
public class CommonScriptFileDbConverter implements DbConverter {
    private final String scriptName;
    private final Condition condition;

    public CommonScriptFileDbConverter(String scriptName, Condition condition) {
        this.scriptName = scriptName;
        this.condition = condition;
    }

    @Override
    public String description() {
        return scriptName;
    }

    @Override
    public void convert(DbDetails dbDetails) throws DbConverterExecutionException, SQLException {
        if (!condition.isSatisfied(dbDetails)) {
            return;
        }
        String path = "/conversion/" + dbDetails.dbType().name().toLowerCase() + "/" + scriptName + ".sql";
        String script;
        try (InputStream in = CommonScriptFileDbConverter.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No script " + path);
            }
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DbConverterExecutionException("Cannot read conversion script " + path, e);
        }
        try (Connection connection = dbDetails.jdbcHelper().getConnection();
             Statement statement = connection.createStatement()) {
            for (String sql : script.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql.trim());
                }
            }
        }
    }
}
