/*
 * Features that can be switched off, each mapped to a check by FeatureToggleCheckFactory.
 */
package com.jalrenor.distribution.handler.toggle;

public enum BundleFeature {
    RETENTION, TARGET_BUNDLE_ACTIONS
}
