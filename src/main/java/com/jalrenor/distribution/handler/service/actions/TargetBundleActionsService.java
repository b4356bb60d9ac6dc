/*
 * Reads, records and acknowledges target bundle actions: it returns pages of actions filtered by
 * type and source service, writes single actions from a base model, and acknowledges a batch of
 * action ids.
 */
package com.jalrenor.distribution.handler.service.actions;

import com.jalrenor.distribution.handler.acl.model.actions.TargetBundleActionsBaseModel;

import lombok.NonNull;

import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionAcknowledgeRequestModel;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionsPageModel;

public interface TargetBundleActionsService {

    @NonNull
    TargetBundleActionsPageModel getTargetBundles(@NonNull TargetBundleAction action, @NonNull String sourceServiceId, int limit);

    void writeTargetBundleAction(@NonNull TargetBundleActionsBaseModel baseModel);

    void acknowledgeTargetBundleActions(@NonNull TargetBundleActionAcknowledgeRequestModel requestModel);

}
