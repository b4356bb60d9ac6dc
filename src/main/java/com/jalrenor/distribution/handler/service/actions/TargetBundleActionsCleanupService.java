package com.jalrenor.distribution.handler.service.actions;

import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;

/**
 * Both methods carry the TARGET_BUNDLE_ACTIONS toggle with VOID behaviour, so the background
 * cleanup is skipped like scheduling while the feature is off.
 */
public interface TargetBundleActionsCleanupService {

    /**
     * This method is used to schedule target bundle actions cleanup task. If feature is turned-off, this call will be ignored.
     */
    @BundleFeatureToggle(feature = BundleFeature.TARGET_BUNDLE_ACTIONS, turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void scheduleActionsCleanup();

    /**
     * This method runs the cleanup of old target bundle actions.
     */
    @BundleFeatureToggle(feature = BundleFeature.TARGET_BUNDLE_ACTIONS, turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void runBackgroundCleanup();

}
