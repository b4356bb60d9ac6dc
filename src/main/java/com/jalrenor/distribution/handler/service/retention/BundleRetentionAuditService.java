package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleAuditPageModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;

import lombok.NonNull;

/**
 * A service that contains actions related to target bundle retention audit.
 */
public interface BundleRetentionAuditService {

    /**
     * Write an audit for specified bundle.
     *
     * @param retentionBundleV1IdentifierModel - Target bundle identifier.
     * @param operation                        - Operation type on target bundle.
     */
    void writeAudit(@NonNull RetentionBundleV1IdentifierModel retentionBundleV1IdentifierModel, @NonNull RetentionAuditOperation operation);

    /**
     * @return A page of specified range of audit entries.
     */
    @NonNull
    RetentionBundleAuditPageModel getAuditPageModel(int offset, int limit, @NonNull String orderBy, @NonNull String direction);
}
