/*
 * Single-method check that reports whether one feature is enabled.
 */
package com.jalrenor.distribution.handler.toggle.checkfunction;

@FunctionalInterface
public interface FunctionToggleCheck {

    boolean isEnabled();

}
