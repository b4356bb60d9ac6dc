// Stand-in for the source service's API model: a page of target bundle actions.
package org.jfrog.model.api.distribution.handler.actions;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TargetBundleActionsPageModel {
    List<TargetBundleActionModel> actions;
}
