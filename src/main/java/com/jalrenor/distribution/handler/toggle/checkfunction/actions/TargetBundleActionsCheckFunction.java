package com.jalrenor.distribution.handler.toggle.checkfunction.actions;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.toggle.checkfunction.FunctionToggleCheck;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TargetBundleActionsCheckFunction implements FunctionToggleCheck {
    /** The feature flag used in order to enable/disable target bundle actions. */
    public static final String TARGET_BUNDLE_ACTIONS_FEATURE_TOGGLE = "artifactory.target.bundle.actions.enable";

    private final DistributionHandlerBridgeToArtifactory bridge;

    /**
     * @return Whether the target bundle actions feature is enabled or not.
     */
    @Override
    public boolean isEnabled() {
        // The default is true, so target bundle actions stay enabled when the key is absent. Only
        // an explicit false in system config turns them off.
        return bridge.getSysConfig().getBoolean(TARGET_BUNDLE_ACTIONS_FEATURE_TOGGLE, true);
    }
}
