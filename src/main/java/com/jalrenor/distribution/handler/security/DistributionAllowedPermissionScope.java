package com.jalrenor.distribution.handler.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that can be used on Resource and Resource Methods and declare the allowed permission scope
 * that is necessary to access the resource.
 */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributionAllowedPermissionScope {

    /**
     * @return allowed permission scope
     */
    String value();
}
