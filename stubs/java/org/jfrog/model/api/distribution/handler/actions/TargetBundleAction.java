// Stand-in for the source service's API model: the kinds of target bundle action.
package org.jfrog.model.api.distribution.handler.actions;

public enum TargetBundleAction {
    DELETE_AT_TARGET
}
