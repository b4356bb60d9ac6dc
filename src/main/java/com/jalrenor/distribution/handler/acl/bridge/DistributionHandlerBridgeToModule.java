package com.jalrenor.distribution.handler.acl.bridge;

import com.jalrenor.distribution.handler.acl.model.actions.TargetBundleActionsBaseModel;

import lombok.NonNull;

/**
 * What the host calls on the module: its start, the scheduled cleanups, propagated operations,
 * feature checks and bundles deleted at the target.
 */
public interface DistributionHandlerBridgeToModule {

    void onContextCreated();

    void runCleanup();

    void runTargetBundleActionsCleanup();

    @NonNull
    String onPropagated(@NonNull String operationJson);

    boolean isRetentionFeatureEnabled();

    boolean isActionsFeatureEnabled();

    void writeBundleLocallyDeletedFromTarget(@NonNull TargetBundleActionsBaseModel baseModel);
}
