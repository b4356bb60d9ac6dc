/*
 * Unchecked exception that takes a message and, optionally, the cause, so callers need not declare
 * it.
 */
package com.jalrenor.distribution.handler.acl.exception;

public class TargetBundleRetentionException extends RuntimeException {

    public TargetBundleRetentionException(String message) {
        super(message);
    }

    public TargetBundleRetentionException(String message, Throwable cause) {
        super(message, cause);
    }
}
