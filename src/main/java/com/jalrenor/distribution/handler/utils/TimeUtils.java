/*
 * Formats an epoch-millisecond timestamp with Joda-Time as yyyy-MM-dd'T'HH:mm:ss.SSSZ, and returns
 * null for a null timestamp.
 */
package com.jalrenor.distribution.handler.utils;

import jakarta.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TimeUtils {
    /**
     * No zone is set, so output uses the JVM default zone and Z prints its offset, such as +0000.
     */
    static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** Format the given timestamp to the standard time format of artifactory: yyyy-MM-dd'T'HH:mm:ss.SSSZ */
    @Nullable
    public static String formatToStandardTimeFormat(@Nullable Long epochTime) {
        return (epochTime != null) ? TIME_FORMATTER.print(epochTime) : null;
    }
}
