/*
 * Names the two retention report types: a limit by age in days and a limit on versions per release
 * bundle.
 */
package com.jalrenor.distribution.handler.model.retention;

public enum RetentionReportType {
    MAX_DAYS_TO_KEEP,
    MAX_VERSIONS_PER_RELEASE_BUNDLE
}
