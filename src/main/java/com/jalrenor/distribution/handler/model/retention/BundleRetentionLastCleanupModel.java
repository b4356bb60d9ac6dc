/*
 * Platform configuration value that holds the time of the last retention cleanup as a long;
 * equality compares only that value.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Getter
public class BundleRetentionLastCleanupModel extends BaseModel implements ConfigurationModel {
    private long lastRunTime;
}
