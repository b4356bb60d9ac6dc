package com.jalrenor.distribution.handler.toggle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks methods within the bundle module that are guarded by a feature toggle
 *
 * @see BundleFeatureToggleAdvice
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BundleFeatureToggle {

    /**
     * Read reflectively on each call, which needs RUNTIME retention.
     */
    BundleFeature feature();

    TurnedOffBehaviour turnedOffBehaviour();

    /**
     * Chosen to fit the annotated method's return type.
     */
    enum TurnedOffBehaviour {
        THROW_EXCEPTION,
        VOID,
        RETURN_NULL,
        RETURN_EMPTY_OPTIONAL
    }

}
