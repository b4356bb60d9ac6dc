/*
 * Unchecked exception that takes a message and, optionally, the cause, so callers need not declare
 * it.
 */
package com.jalrenor.distribution.handler.acl.exception;

public class TargetBundleActionsException extends RuntimeException {

    public TargetBundleActionsException(String message) {
        super(message);
    }

    public TargetBundleActionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
