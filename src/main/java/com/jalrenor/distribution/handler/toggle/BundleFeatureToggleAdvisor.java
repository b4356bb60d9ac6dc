/*
 * Spring component that joins a pointcut matching any method annotated with BundleFeatureToggle to
 * BundleFeatureToggleAdvice, so Spring AOP proxies send those calls through the advice.
 */
package com.jalrenor.distribution.handler.toggle;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;

import lombok.NonNull;

import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @see BundleFeatureToggle
 */
@Component
public class BundleFeatureToggleAdvisor extends DefaultPointcutAdvisor {

    @Autowired
    public BundleFeatureToggleAdvisor(@NonNull DistributionHandlerBridgeToArtifactory bridge) {
        // A null class annotation type means the class needs no annotation, so the method
        // annotation alone selects the methods to advise.
        super(new AnnotationMatchingPointcut(null, BundleFeatureToggle.class),
                new BundleFeatureToggleAdvice(bridge));
    }

}
