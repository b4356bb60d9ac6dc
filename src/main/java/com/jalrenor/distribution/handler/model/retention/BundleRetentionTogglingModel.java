/*
 * Platform configuration value that carries one enable flag for bundle retention; Lombok gives it
 * a constructor, a getter and equality on that flag.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jfrog.access.client.platformconfig.ConfigurationModel;

@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@Getter
public class BundleRetentionTogglingModel extends BaseModel implements ConfigurationModel {
    private boolean enable;

}
