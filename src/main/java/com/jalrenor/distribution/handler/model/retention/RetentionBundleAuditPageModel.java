/*
 * Wraps one page of audit entities for output. The constructor turns each entity into a
 * BundleRetentionAuditModel in list order and stores the total count as given, which can exceed
 * the page size. Equality ignores the superclass fields.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;
import com.jalrenor.distribution.handler.model.retention.internal.BundleRetentionAuditEntity;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * One page of the retention audit, with the count of all audit entries.
 */
@EqualsAndHashCode(callSuper = false)
@Getter
public class RetentionBundleAuditPageModel extends BaseModel {
    private final int totalCount;
    @NonNull
    private final List<BundleRetentionAuditModel> entries;

    public RetentionBundleAuditPageModel(int totalCount, @NonNull List<BundleRetentionAuditEntity> entities) {
        this.totalCount = totalCount;
        this.entries = entities.stream().map(BundleRetentionAuditModel::new).toList();
    }
}
