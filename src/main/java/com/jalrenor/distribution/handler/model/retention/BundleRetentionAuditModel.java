/*
 * Mutable record of one retention audit event for a bundle version. It is built either from all
 * fields or by copying a stored audit entity.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;
import com.jalrenor.distribution.handler.model.retention.internal.BundleRetentionAuditEntity;
import com.jalrenor.distribution.handler.utils.TimeUtils;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@ToString
@AllArgsConstructor
@Setter
@Getter
@EqualsAndHashCode(callSuper = false)
public class BundleRetentionAuditModel extends BaseModel {

    @NonNull
    private String bundleName;
    @NonNull
    private String bundleVersion;
    @NonNull
    private RetentionAuditOperation operation;
    @NonNull
    private String created;
    /**
     * The only field left unchecked; it may stay null when no creator was recorded.
     */
    @Nullable
    private String createdBy;

    public BundleRetentionAuditModel(@NonNull BundleRetentionAuditEntity entity) {
        this.bundleName = entity.getBundleName();
        this.bundleVersion = entity.getBundleVersion();
        this.operation = entity.getOperation();
        // The entity's creation time is turned into the standard text format, and requireNonNull
        // throws if formatting gives null, so created is never null.
        this.created = Objects.requireNonNull(TimeUtils.formatToStandardTimeFormat(entity.getCreated()));
        this.createdBy = entity.getCreatedBy();
    }
}
