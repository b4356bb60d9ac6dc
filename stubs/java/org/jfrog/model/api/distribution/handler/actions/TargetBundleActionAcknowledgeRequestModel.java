// Stand-in for the source service's API model: the ids of the actions it acknowledges.
package org.jfrog.model.api.distribution.handler.actions;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TargetBundleActionAcknowledgeRequestModel {
    List<Long> actionsIds;
}
