package com.jalrenor.distribution.handler.acl;

import jakarta.annotation.Nullable;

/**
 * The host's system settings. Each getter answers the given default when the key is absent.
 */
public interface SysConfig {

    @Nullable
    String get(String key, @Nullable String defaultValue);

    default long getLong(String key, long defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    default boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
