/*
 * Maps each BundleFeature to the check function that decides whether the feature is on, giving
 * every check the bridge it needs.
 */
package com.jalrenor.distribution.handler.toggle.checkfunction;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.checkfunction.actions.TargetBundleActionsCheckFunction;
import com.jalrenor.distribution.handler.toggle.checkfunction.retention.RetentionFeatureToggleCheckFunction;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

@UtilityClass
public class FeatureToggleCheckFactory {

    @NonNull
    public FunctionToggleCheck getCheckFunction(@NonNull BundleFeature feature,
                                                @NonNull DistributionHandlerBridgeToArtifactory bridge) {
        // The switch expression covers every constant without a default, so a new BundleFeature
        // constant needs a case here before the code compiles; each call returns a new instance.
        return switch (feature) {
            case RETENTION -> new RetentionFeatureToggleCheckFunction(bridge);
            case TARGET_BUNDLE_ACTIONS -> new TargetBundleActionsCheckFunction(bridge);
        };
    }

}
