/*
 * Immutable row for one target bundle version: timestamps, type, storing repository and its keep
 * flag.
 */
package com.jalrenor.distribution.handler.model.retention.internal;

import org.joda.time.DateTime;

public record TargetBundleModelV1(
        long id,
        String name,
        String version,
        DateTime dateCreated,
        DateTime dateDistributed,
        String type,
        String storingRepo,
        boolean keep
) {}
