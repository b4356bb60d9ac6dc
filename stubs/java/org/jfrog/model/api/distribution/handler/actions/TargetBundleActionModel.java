// Stand-in for the source service's API model: one target bundle action.
package org.jfrog.model.api.distribution.handler.actions;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TargetBundleActionModel {
    long actionId;
    String bundleName;
    String bundleVersion;
    String bundleSignatureChecksum;
    String sourceServiceId;
    TargetBundleAction action;
    String created;
    String createdBy;
    String modified;
    String modifiedBy;
}
