/*
 * Retention settings for release bundles, stored as platform configuration. They hold the
 * automatic flag, versions to keep per bundle, days to keep, a cron schedule and a cap on
 * deletions per background run. Any field may be null.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.jalrenor.distribution.handler.model.BaseModel;
import com.jalrenor.distribution.handler.utils.retention.BundleRetentionConfigUtils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@ToString
@Getter
public class BundleRetentionConfigModel extends BaseModel implements ConfigurationModel {

    /**
     * Makes Jackson write and read automatic as a JSON boolean.
     */
    @JsonFormat(shape = JsonFormat.Shape.BOOLEAN)
    private Boolean automatic;
    private Integer numOfVersionsToKeepPerReleaseBundle;
    private Integer maxDaysToKeep;
    private String cronPattern;
    private Integer maxDeletionsPerBackgroundRun;

    /**
     * Defaults: not automatic, keep 10 versions and 365 days, at most 100 deletions per run; the
     * Quartz-style pattern fires only at midnight on 1 January 2099.
     */
    public static final BundleRetentionConfigModel DEFAULT = new BundleRetentionConfigModel(false, 10, 365, "0 0 0 1 1 ? 2099", 100);

    /**
     * Null fields are skipped; only set values are checked, numeric ones for being positive and
     * the cron pattern for valid syntax.
     */
    public void validateConfiguration() {
        Optional.ofNullable(numOfVersionsToKeepPerReleaseBundle).ifPresent(value -> BundleRetentionConfigUtils.validatePositiveValue("num_of_versions_to_keep_per_release_bundle", value));
        Optional.ofNullable(maxDaysToKeep).ifPresent(value -> BundleRetentionConfigUtils.validatePositiveValue("max_days_to_keep", value));
        Optional.ofNullable(cronPattern).ifPresent(BundleRetentionConfigUtils::validateCronExpression);
        Optional.ofNullable(maxDeletionsPerBackgroundRun).ifPresent(value -> BundleRetentionConfigUtils.validatePositiveValue("max_deletions_per_background_run", value));
    }
}
