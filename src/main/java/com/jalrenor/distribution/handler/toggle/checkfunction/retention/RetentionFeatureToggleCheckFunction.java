package com.jalrenor.distribution.handler.toggle.checkfunction.retention;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.toggle.checkfunction.FunctionToggleCheck;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RetentionFeatureToggleCheckFunction implements FunctionToggleCheck {
    /** The feature flag used in order to enable/disable the target bundle retention feature. */
    public static final String RETENTION_FEATURE_TOGGLE =
            "artifactory.target.bundle.retention.enable";

    private final DistributionHandlerBridgeToArtifactory bridge;

    /**
     * @return Whether the target bundle retention feature is enabled or not.
     */
    @Override
    public boolean isEnabled() {
        // The default is true, so retention stays enabled when the key is absent from system
        // config. Only an explicit false disables it.
        return bridge.getSysConfig().getBoolean(RETENTION_FEATURE_TOGGLE, true);
    }
}
