/*
 * Declares one conversion step, with no arguments and no result, as a functional interface so that
 * an implementation or a lambda can run it.
 */
package com.jalrenor.distribution.handler.storage.conversion;

import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;

@FunctionalInterface
public interface DbConvertor {

    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void convert();
}
