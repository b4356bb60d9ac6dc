/*
 * Validates and deletes release bundle versions held on this node. Validation looks up each name
 * and version through the target bundles DAO and sorts the problems into three lists: missing,
 * marked keep, and lookup failed with an SQL error. Validation itself deletes nothing. Deletion
 * runs through Spring's @Async: it asks the Artifactory bridge to delete each bundle, then writes
 * a DELETE audit record and counts the successes. A failing bundle is logged and does not stop the
 * rest, and deletion does not re-run the validation.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleDeleteValidationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;
import com.jalrenor.distribution.handler.model.retention.internal.TargetBundleModelV1;
import com.jalrenor.distribution.handler.storage.TargetBundlesDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DeleteTargetBundlesServiceImpl implements DeleteTargetBundlesService {

    @NonNull
    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;

    @NonNull
    private final BundleRetentionAuditService auditService;

    @NonNull
    private final TargetBundlesDao targetBundlesDao;

    @Autowired
    public DeleteTargetBundlesServiceImpl(
            @NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
            @NonNull BundleRetentionAuditService auditService,
            @NonNull TargetBundlesDao targetBundlesDao
    ) {

        this.bridgeToArtifactory = bridgeToArtifactory;
        this.auditService = auditService;
        this.targetBundlesDao = targetBundlesDao;
    }


    @NonNull
    @Override
    public RetentionBundleDeleteValidationModel getDeleteValidationModel(@NonNull List<RetentionBundleV1IdentifierModel> models) {

        var notExistingBundles = new ArrayList<RetentionBundleV1IdentifierModel>();
        var markedAsKeepBundles = new ArrayList<RetentionBundleV1IdentifierModel>();
        var failedSQLSearchingBundles = new ArrayList<RetentionBundleV1IdentifierModel>();

        // Collect bundles for validation issues
        for (RetentionBundleV1IdentifierModel model : models) {
            String name = model.getBundleName();
            String version = model.getBundleVersion();

            try {
                // For each bundle, search in DB if exist
                TargetBundleModelV1 bundleToDelete = targetBundlesDao.findTargetBundleForDeletion(name, version);

                // A null lookup result means no matching row. The continue skips the keep check,
                // which would otherwise dereference null.
                if (Optional.ofNullable(bundleToDelete).isEmpty()) {
                    log.error("Failed validating release bundle version {}/{} for deletion. Reason: it doesn't exist.",
                            name, version);
                    notExistingBundles.add(model);
                    continue;
                }

                // If bundle found, check if it was marked as "keep"
                if (bundleToDelete.keep()) {
                    log.error("Failed validating release bundle version {}/{} for deletion. Reason: marked as \"keep\"",
                            name, version);
                    markedAsKeepBundles.add(model);
                }
            } catch (SQLException sqlException) {
                // A query error is recorded for that one bundle instead of being thrown, so the
                // remaining bundles are still validated.
                log.error("An error has occurred while searching for release bundle version {}/{} for validation",
                        name, version, sqlException);
                failedSQLSearchingBundles.add(model);
            }
        }

        return new RetentionBundleDeleteValidationModel(notExistingBundles, markedAsKeepBundles,
                failedSQLSearchingBundles);
    }

    @Override
    @Async
    public void deleteTargetBundles(@NonNull final List<RetentionBundleV1IdentifierModel> models) {

        log.info("Starting deletion of {} target bundles.", models.size());
        // An AtomicInteger is used because the lambda cannot reassign a local counter. For
        // example, 5 bundles with 1 failure log "Deleted 4 of 5".
        AtomicInteger counter = new AtomicInteger();
        models.forEach(model -> deleteInner(counter, model));
        log.info("Deleted {} of {} target bundles.", counter, models.size());
    }

    /**
     * Deletes one bundle and bumps the counter only after both the bridge delete and the audit
     * write return without an exception.
     */
    private void deleteInner(@NonNull AtomicInteger counter, @NonNull final RetentionBundleV1IdentifierModel model) {
        try {
            bridgeToArtifactory.deleteTargetBundle(model.getBundleName(), model.getBundleVersion());
            // The audit is written after the bridge delete. If the audit write throws, the bundle
            // is already deleted but is not counted, and the error is logged as a failed deletion.
            auditService.writeAudit(model, RetentionAuditOperation.DELETE);

            counter.getAndIncrement();
            log.info("Deleted target bundle name=\"{}\" version=\"{}\"", model.getBundleName(), model.getBundleVersion());
        } catch (Exception e) {
            // Prefers the wrapped cause's message as the reason, so a wrapper exception logs both
            // its own message and the underlying one. Without a cause, the same message appears
            // twice.
            String cause = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error("Failed to delete target bundle name=\"{}\" version=\"{}\", message:\"{}\", reason: \"{}\"",
                    model.getBundleName(), model.getBundleVersion(), e.getMessage(), cause);
        }
    }
}
