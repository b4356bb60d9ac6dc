package com.jalrenor.distribution.handler.acl.model.actions;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;

/**
 * An action on a target bundle, as the host hands it to the module.
 */
@Value
@Builder
public class TargetBundleActionsBaseModel {
    @NonNull
    String bundleName;
    @NonNull
    String bundleVersion;
    @NonNull
    String bundleSignatureChecksum;
    @Nullable
    String sourceServiceId;
    @NonNull
    TargetBundleAction action;
    @NonNull
    String createdBy;
    @Nullable
    String storingRepo;
}
