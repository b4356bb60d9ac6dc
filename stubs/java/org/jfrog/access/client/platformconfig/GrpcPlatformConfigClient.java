// Stand-in for the host's access client: the platform config store, each model kept as JSON in a
// table of the host's database.
package org.jfrog.access.client.platformconfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import org.jfrog.storage.JdbcHelper;

public class GrpcPlatformConfigClient {
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final JdbcHelper jdbcHelper;

    public GrpcPlatformConfigClient(JdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    public <T extends ConfigurationModel> Optional<T> getConfig(String key, Class<T> type) {
        try (ResultSet row = jdbcHelper.executeSelect("SELECT config_value FROM host_config WHERE config_key = ?", key)) {
            return row.next() ? Optional.of(objectMapper.readValue(row.getString(1), type)) : Optional.empty();
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("Cannot read config " + key, e);
        }
    }

    /**
     * @param encrypt unused here: the stand-in keeps every model as plain JSON.
     */
    public void setConfig(String key, ConfigurationModel model, boolean encrypt) {
        try {
            String json = objectMapper.writeValueAsString(model);
            if (jdbcHelper.executeUpdate("UPDATE host_config SET config_value = ? WHERE config_key = ?", json, key) == 0) {
                jdbcHelper.executeUpdate("INSERT INTO host_config (config_key, config_value) VALUES (?, ?)", key, json);
            }
        } catch (SQLException | JsonProcessingException e) {
            throw new IllegalStateException("Cannot write config " + key, e);
        }
    }
}
