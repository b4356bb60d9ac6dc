/*
 * Kinds of retention action that audit entries record: keep, unkeep, delete.
 */
package com.jalrenor.distribution.handler.model.retention;

public enum RetentionAuditOperation {
    KEEP, UNKEEP, DELETE
}
