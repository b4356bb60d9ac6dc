/*
 * Unchecked exception that takes a message and, through the second constructor, the underlying
 * cause, so callers need not declare it.
 */
package com.jalrenor.distribution.handler.acl.exception;

public class DistributionHandlerDbConversionException extends RuntimeException {

    public DistributionHandlerDbConversionException(String message) {
        super(message);
    }

    public DistributionHandlerDbConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
