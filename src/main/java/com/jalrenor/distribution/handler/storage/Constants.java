/*
 * Holds the shared error message used to reject a negative row limit.
 */
package com.jalrenor.distribution.handler.storage;

public interface Constants {

    String INVALID_LIMIT_ERR_MSG = "limit must be non-negative";
}
