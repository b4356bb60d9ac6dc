package com.jalrenor.distribution.handler.model.retention.internal;

import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

/**
 * Audit record of one retention operation on a bundle version. Lombok rejects a null name, version
 * or operation in the builder and setters.
 */
@Data
@Builder
public class BundleRetentionAuditEntity {
    /**
     * The name of the bundle.
     */
    @NonNull
    private String bundleName;
    /**
     * The bundle version.
     */
    @NonNull
    private String bundleVersion;
    /**
     * The audited retention operation.
     */
    @NonNull
    private RetentionAuditOperation operation;
    /**
     * Created timestamp.
     */
    private long created;
    /**
     * Created by user.
     */
    @Nullable
    private String createdBy;
}
