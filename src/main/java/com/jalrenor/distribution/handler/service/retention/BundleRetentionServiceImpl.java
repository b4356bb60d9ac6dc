/*
 * Implements the bundle retention service: retention reports, keep-forever changes, validated
 * deletion, a throttled background cleanup and handling of propagated operations. The background
 * path runs runBackgroundRetention, then internalBackgroundCleanup, then
 * getBundlesForDeletionByBackgroundCleanupJob, which builds two reports through getRetentionReport
 * and keeps only the bundles found in both, then deleteVersions, which deletes only after validate
 * succeeds. modifyKeep first checks that every listed bundle exists, then changes the keep flag
 * one bundle at a time through the bridge and writes an audit for each. The last cleanup time is
 * stored through the config service and shared between runs, so a cleanup runs at most once per
 * minute.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.BaseRetentionPropagationOperationModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleDeleteValidationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleKeepModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleModifyKeepResultModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundlePageRequestModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundlePageResponseModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;
import com.jalrenor.distribution.handler.model.retention.RetentionPropagationOperation;
import com.jalrenor.distribution.handler.model.retention.RetentionPropagationResultModel;
import com.jalrenor.distribution.handler.model.retention.RetentionReportType;
import com.jalrenor.distribution.handler.model.retention.internal.TargetBundleModelV1;
import com.jalrenor.distribution.handler.storage.TargetBundlesDao;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose instance fields are all final collaborators set once in the constructor,
 * so calls share no mutable state here beyond what the collaborators store.
 */
@Slf4j
@Component
public class BundleRetentionServiceImpl implements BundleRetentionService {

    /**
     * 60 * 1000 = 60000 ms, one minute; a background run goes ahead only if the stored last run is
     * strictly older than this.
     */
    public static final long CLEANUP_RUN_TIME_DELTA = 60 * 1000L;
    /**
     * Supplies the feature toggle, the retention thresholds and limits, and the persisted last
     * cleanup time read and written by the background run.
     */
    @NonNull
    private final BundleRetentionConfigService bundleRetentionConfigService;
    /**
     * Queried for report counts and pages and for the per-bundle existence checks done before keep
     * changes.
     */
    @NonNull
    private final TargetBundlesDao targetBundlesDao;
    /**
     * Used only to set or clear the keep flag of a single bundle version.
     */
    @NonNull
    private final DistributionHandlerBridgeToArtifactory bundleArtifactoryConsumerBridge;
    /**
     * Both validates deletion requests and performs them; validate and deleteVersions delegate
     * here.
     */
    @NonNull
    private final DeleteTargetBundlesService deleteTargetBundlesService;
    /**
     * Written only after the bridge call for a bundle has succeeded.
     */
    @NonNull
    private final BundleRetentionAuditService auditService;
    /**
     * Reconfigured when a reschedule operation is propagated; also queried for whether the job is
     * scheduled.
     */
    private final BundleRetentionCleanupSchedulerService bundleRetentionCleanupSchedulerService;
    /**
     * Order matters: the first request seeds the candidate set and the second can only narrow it.
     * Both pass includeKeep false, so bundles marked keep are left out of background deletion.
     */
    final static RetentionBundlePageRequestModel[] pageRequestModels =
            new RetentionBundlePageRequestModel[]{
                    new RetentionBundlePageRequestModel(false, RetentionReportType.MAX_VERSIONS_PER_RELEASE_BUNDLE),
                    new RetentionBundlePageRequestModel(false, RetentionReportType.MAX_DAYS_TO_KEEP),
            };

    @Autowired
    public BundleRetentionServiceImpl(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
                                      @NonNull BundleRetentionConfigService bundleRetentionConfigService,
                                      @NonNull TargetBundlesDao targetBundlesDao,
                                      @NonNull DeleteTargetBundlesService deleteTargetBundlesService,
                                      @NonNull BundleRetentionAuditService auditService,
                                      @NonNull BundleRetentionCleanupSchedulerService bundleRetentionCleanupSchedulerService) {
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        this.targetBundlesDao = targetBundlesDao;
        this.bundleArtifactoryConsumerBridge = bridgeToArtifactory;
        this.deleteTargetBundlesService = deleteTargetBundlesService;
        this.auditService = auditService;
        this.bundleRetentionCleanupSchedulerService = bundleRetentionCleanupSchedulerService;
    }

    @Override
    public void runBackgroundRetention() {
        log.info("Target bundle retention background cleanup job is starting.");
        // Both early exits return before the try block, so the stored last run time is not touched
        // when the job is disabled or not automatic.
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            log.info(
                "Target bundle retention background cleanup job has skipped due to the feature is not enabled.");
            return;
        }
        if (!bundleRetentionConfigService.getConfig().getAutomatic()) {
            log.info(
                "Target bundle retention background cleanup job has skipped due to automatic background run is off.");
            return;
        }
        // Any exception from reading the time, the cleanup or saving the time is wrapped in
        // TargetBundleRetentionException; because the save follows the cleanup, a thrown cleanup
        // keeps the old time and the next trigger tries again.
        try {
            long lastCleanupRunTime = bundleRetentionConfigService.getLastCleanupRunTime();
            long now = System.currentTimeMillis();
            // Example: last = 1,000,000 and now = 1,070,000 gives 1,000,000 < 1,010,000, so
            // cleanup runs; with now = 1,050,000 the bound is 990,000 and it is skipped. A gap of
            // exactly 60000 ms is also skipped.
            if (lastCleanupRunTime < now - CLEANUP_RUN_TIME_DELTA) {
                log.info("Target bundle retention background cleanup job has run %d ms ago. Cleanup is starting.".formatted(now - lastCleanupRunTime));
                internalBackgroundCleanup();
                // Stores a fresh timestamp taken after cleanup, so the one-minute window counts
                // from the end of the run, not its start.
                bundleRetentionConfigService.updateLastCleanupRunTime(System.currentTimeMillis());
            } else {
                log.info("Target bundle retention background cleanup job has skipped due to the job has run %d ms ago.".formatted(now - lastCleanupRunTime));
            }
        } catch (Exception e) {
            throw new TargetBundleRetentionException("Background retention cleanup has failed.", e);
        }
        log.info("Target bundle retention background cleanup job has finished.");
    }

    /**
     * Reads both thresholds from the config on every call and passes only the one that matches the
     * report type. SQLException is logged and wrapped; other exceptions pass through unchanged.
     */
    @Override
    @NonNull
    public RetentionBundlePageResponseModel getRetentionReport(@NonNull RetentionBundlePageRequestModel requestModel,
                                                               @NonNull String pattern, int offset, int limit,
                                                               @NonNull String orderBy,
                                                               @NonNull String direction) {

        try {
            BundleRetentionConfigModel config = bundleRetentionConfigService.getConfig();
            int maxDaysToKeep = config.getMaxDaysToKeep();
            int maxVersions = config.getNumOfVersionsToKeepPerReleaseBundle();
            return switch (requestModel.getType()) {
                case MAX_DAYS_TO_KEEP -> getFittingBundlesByMaxDaysToKeep(maxDaysToKeep, offset, limit, orderBy,
                        direction, pattern, requestModel.getIncludeKeep());
                case MAX_VERSIONS_PER_RELEASE_BUNDLE -> getFittingBundlesByMaxVersionsPerReleaseBundle(maxVersions,
                        offset, limit, orderBy, direction, pattern, requestModel.getIncludeKeep());
            };
        } catch (SQLException e) {
            log.error("Error while trying to get retention report.", e);
            throw new TargetBundleRetentionException(e.getMessage(), e);
        }
    }

    /**
     * Works in two phases: an existence check over all listed bundles that stops the call before
     * any change if one is missing or unreadable, then per-bundle updates that can partly fail.
     * Keep entries are processed before unkeep entries.
     */
    @Override
    @NonNull
    public RetentionBundleModifyKeepResultModel modifyKeep(@NonNull final RetentionBundleKeepModel model) {
        RetentionBundleModifyKeepResultModel result;
        RetentionBundleModifyKeepResultModel validationResult = validateKeepModificationModel(model);
        if (!validationResult.validationSucceeded()) {
            return validationResult;
        }
        // Holds exception classes, not instances, so repeated failures of one type count once when
        // choosing the message.
        Set<Class<? extends Exception>> exceptions = new HashSet<>();
        List<RetentionBundleV1IdentifierModel> failedBundles = new ArrayList<>(0);
        processList(model.getKeep(), exceptions, failedBundles, true);
        processList(model.getUnkeep(), exceptions, failedBundles, false);
        result = RetentionBundleModifyKeepResultModel.createSuccessful();
        if (!failedBundles.isEmpty()) {
            String failureReason = extractErrorMessage(exceptions);
            // Example: two keep and one unkeep requested; three failures give a failed result, one
            // or two give a partially successful one. A bundle listed twice is counted twice on
            // both sides.
            if (failedBundles.size() == model.getKeep().size() + model.getUnkeep().size()) {
                //All requested operations were failed

                result = RetentionBundleModifyKeepResultModel.createFailed(
                        Collections.emptyList(),
                        failedBundles,
                        "All keep forever operations were failed because of " + failureReason
                );
            } else {
                //Was successfully updated only some bundles but not all

                result = RetentionBundleModifyKeepResultModel.createPartiallySuccessful(
                        Collections.emptyList(),
                        failedBundles,
                        "Some of keep forever operations were failed due to " + failureReason
                );
            }
        }
        return result;
    }

    /**
     * Collects missing and unreadable bundles separately, then builds one message with a section
     * for each non-empty list.
     */
    @NonNull
    private RetentionBundleModifyKeepResultModel validateKeepModificationModel(@NonNull final RetentionBundleKeepModel model) {
        String errorMsg = "";

        List<RetentionBundleV1IdentifierModel> missingTargetBundles = new ArrayList<>();
        List<RetentionBundleV1IdentifierModel> encounteredIssues = new ArrayList<>();
        findMissingTargetBundles(model, missingTargetBundles, encounteredIssues);

        if (missingTargetBundles.isEmpty() && encounteredIssues.isEmpty()) {
            return RetentionBundleModifyKeepResultModel.createSuccessful();
        } else {
            if (!missingTargetBundles.isEmpty()) {
                errorMsg += "Failed to modify keep/upkeep, since the following target bundles were missing:\n"
                        + getStringOfMissingTargetBundles(missingTargetBundles);
            }
            if (!encounteredIssues.isEmpty()) {
                errorMsg += "Failed to check existence of target bundles:\n"
                        + getStringOfMissingTargetBundles(encounteredIssues);
            }
        }
        log.error(errorMsg);
        // The failed result keeps the two lists apart: bundles confirmed missing first, bundles
        // whose check threw second.
        return RetentionBundleModifyKeepResultModel.createFailed(missingTargetBundles, encounteredIssues, errorMsg);
    }

    /**
     * Validation gates the deletion; the validation model is returned whether or not anything was
     * deleted, so callers must check validationSucceeded.
     */
    @Override
    @NonNull
    public RetentionBundleDeleteValidationModel deleteVersions(@NonNull List<RetentionBundleV1IdentifierModel> models) {
        RetentionBundleDeleteValidationModel validationModel = validate(models);
        if (validationModel.validationSucceeded()) {
            deleteTargetBundlesService.deleteTargetBundles(models);
        }
        return validationModel;
    }

    /**
     * Only the reschedule operation is handled; any other operation gives an unsuccessful result
     * instead of an exception.
     */
    @Override
    @NonNull
    public RetentionPropagationResultModel handlePropagatedOperation(@NonNull BaseRetentionPropagationOperationModel propagationOperationModel) {
        if (propagationOperationModel.getOperation() == RetentionPropagationOperation.RescheduleRetentionCleanupJob) {
            return internalRescheduleBackgroundCleanup();
        }
        else {
            var msg = "Target bundle retention propagation operation %s is not implemented"
                    .formatted(propagationOperationModel.getOperation().name());
            log.error(msg);
            return new RetentionPropagationResultModel(false, "Operation %s handling is not implemented".formatted(propagationOperationModel.getOperation().name()));
        }
    }

    @Override
    @NonNull
    public RetentionBundleDeleteValidationModel validate(@NonNull final List<RetentionBundleV1IdentifierModel> models) {
        return deleteTargetBundlesService.getDeleteValidationModel(models);
    }

    /**
     * Each of the three steps has its own try, so a failed result names the step that failed and
     * no later step runs.
     */
    @NonNull
    RetentionPropagationResultModel internalRescheduleBackgroundCleanup() {
        log.info("Target bundle retention is rescheduling background cleanup.");
        BundleRetentionConfigModel config;
        try {
            config = bundleRetentionConfigService.getConfig();
        } catch (Exception e) {
            log.error("Cannot reschedule target bundle cleanup job - cannot retrieve configuration.", e);
            return new RetentionPropagationResultModel(false, "Background cleanup rescheduling failed: cannot retrieve configuration.");
        }
        BundleRetentionTogglingModel togglingModel;
        try {
            togglingModel = bundleRetentionConfigService.getBundleRetentionEnable();
        } catch (Exception e) {
            log.error("Cannot reschedule target bundle cleanup job - cannot retrieve toggling.", e);
            return new RetentionPropagationResultModel(false, "Background cleanup rescheduling failed: cannot retrieve toggling.");
        }
        try {
            this.bundleRetentionCleanupSchedulerService.updateSchedulingConfig(config, togglingModel);
        } catch (Exception e) {
            log.error("Cannot reschedule target bundle cleanup job - scheduling error.", e);
            return new RetentionPropagationResultModel(false, "Background cleanup rescheduling failed: scheduling error.");
        }
        // isScheduled is read after updateSchedulingConfig, so the reported status reflects the
        // new configuration.
        return new RetentionPropagationResultModel(true, "Cleanup job status: %s. Cron pattern: %s".formatted(
                bundleRetentionCleanupSchedulerService.isScheduled() ? "running" : "stopped",
                config.getCronPattern()
        ));
    }

    /**
     * Deletes through deleteVersions so that background deletions pass the same validation as user
     * requests. A validation failure is only logged, not thrown, so runBackgroundRetention still
     * records a finished run.
     */
    void internalBackgroundCleanup() {
        // Get a list of bundles to be deleted
        List<RetentionBundleV1IdentifierModel> bundlesForDeletion = getBundlesForDeletionByBackgroundCleanupJob();

        // If no bundles match the deletion criteria, stop the job
        if (!bundlesForDeletion.isEmpty()) {
            log.info("Target bundle retention is going to delete %d bundles.".formatted(bundlesForDeletion.size()));
            RetentionBundleDeleteValidationModel validationModel = deleteVersions(bundlesForDeletion);
            if (validationModel.validationSucceeded()) {
                log.info("Target bundle retention background cleanup is succeeded.");
            } else {
                log.error("Target bundle retention background cleanup is skipped due to validations failure.");
            }
        } else {
            // If no bundles are marked for deletion
            log.info("Target bundle retention didn't find any bundle to clean.");
        }
    }

    /**
     * Handles each bundle on its own: a failure is recorded and the loop continues with the next
     * one. A null list is skipped. If the bridge call succeeds but the audit write throws, the
     * bundle is still reported as failed even though its flag may already have changed.
     */
    void processList(@Nullable final List<RetentionBundleV1IdentifierModel> bundles, @NonNull final Set<Class<? extends Exception>> exceptions,
                     @NonNull final List<RetentionBundleV1IdentifierModel> failedBundles, boolean keep) {
        if (bundles == null) return;
        bundles.forEach(bundle -> {
            try {
                bundleArtifactoryConsumerBridge.markTargetBundleKeep(bundle.getBundleName(),
                        bundle.getBundleVersion(), keep);
                log.info("Status keep forever changed to {} for bundle: name='{}' version='{}'",
                        keep, bundle.getBundleName(), bundle.getBundleVersion());
                RetentionAuditOperation operation = keep ? RetentionAuditOperation.KEEP : RetentionAuditOperation.UNKEEP;
                auditService.writeAudit(bundle, operation);
            } catch (Exception exception) {
                log.error("An error has occurred while {} status keep forever for bundle: name='{}' version='{}'",
                        keep ? "setting" : "removing", bundle.getBundleName(), bundle.getBundleVersion(), exception);
                failedBundles.add(bundle);
                exceptions.add(exception.getClass());
            }
        });
    }

    /**
     * Uses only the number of distinct exception classes: exactly one gives "some reason.",
     * anything else gives "multiple reasons.". modifyKeep calls it only when there are failures,
     * so the set then has at least one entry.
     */
    @NonNull
    static String extractErrorMessage(@NonNull final Set<Class<? extends Exception>> exceptions) {
        if (exceptions.size() == 1) {
            return "some reason.";
        } else {
            return "multiple reasons.";
        }
    }

    /**
     * Runs the count query first; a count of zero returns an empty page without running the page
     * query.
     */
    @NonNull
    private RetentionBundlePageResponseModel getFittingBundlesByMaxDaysToKeep(int maxDaysToKeep, int offset,
                                                                              int limit, @NonNull String orderBy,
                                                                              @NonNull String direction,
                                                                              @NonNull String namePattern,
                                                                              boolean includeKeep) throws SQLException {
        int totalCount = targetBundlesDao.countTargetBundlesOlderThanDays(maxDaysToKeep, namePattern, includeKeep);

        if (totalCount == 0) {
            return new RetentionBundlePageResponseModel(0, Collections.emptyList());
        }

        List<TargetBundleModelV1> bundleModels =
                targetBundlesDao.findTargetBundleOlderThanDays(maxDaysToKeep, limit, offset, orderBy, direction,
                        namePattern, includeKeep);
        return getRetentionBundlePageModel(totalCount, bundleModels);
    }

    /**
     * Same count-then-page pattern as the days report. The count call takes includeKeep before
     * namePattern, while the find call takes them in the opposite order.
     */
    @NonNull
    private RetentionBundlePageResponseModel getFittingBundlesByMaxVersionsPerReleaseBundle(
            int maxVersions, int offset, int limit, @NonNull String orderBy, @NonNull String direction,
            @NonNull String namePattern, boolean includeKeep) throws SQLException {

        int totalCount = targetBundlesDao.countTargetBundlesVersionsExceedingMaxVersions(maxVersions, includeKeep,
                namePattern);
        if (totalCount == 0) {
            return new RetentionBundlePageResponseModel(0, Collections.emptyList());
        }

        List<TargetBundleModelV1> bundleModels =
                targetBundlesDao.findTargetBundlesVersionsExceedingMaxVersions(maxVersions, limit, offset, orderBy,
                        direction, namePattern, includeKeep);

        return getRetentionBundlePageModel(totalCount, bundleModels);
    }

    /**
     * The total comes from the count query, so it can be larger than the returned list when offset
     * and limit select a single page.
     */
    @NonNull
    private RetentionBundlePageResponseModel getRetentionBundlePageModel(int totalCount,
                                                                         @NonNull List<TargetBundleModelV1> bundleModels) {
        List<RetentionBundleModel> allFitting = bundleModels
                .stream()
                .map(RetentionBundleModel::new)
                .toList();
        return new RetentionBundlePageResponseModel(totalCount, allFitting);
    }

    /**
     * Checks keep entries and then unkeep entries, one DAO lookup per bundle. A bundle whose
     * lookup throws SQLException goes into encounteredErrors, not missingBundles. Results are
     * returned by filling the caller's lists.
     */
    void findMissingTargetBundles(@NonNull RetentionBundleKeepModel model,
                                  @NonNull List<RetentionBundleV1IdentifierModel> missingBundles,
                                  @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrors) {
        List<RetentionBundleV1IdentifierModel> bundlesToCheck = Stream.concat(
                model.getKeep().stream(),
                model.getUnkeep().stream()
        ).toList();

        for (RetentionBundleV1IdentifierModel bundle : bundlesToCheck) {
            try {
                if (!targetBundlesDao.isTargetBundleExist(bundle.getBundleName(), bundle.getBundleVersion())) {
                    // Does not exist
                    log.warn("Failed modifying keep/unkeep for release bundle version {}/{}. Reason: it doesn't exist.", bundle.getBundleName(), bundle.getBundleVersion());
                    missingBundles.add(bundle);
                }
            } catch (SQLException e) {
                log.error("Failed modifying keep/unkeep for release bundle version {}/{}. Reason: Caught exception", bundle.getBundleName(), bundle.getBundleVersion(), e);
                encounteredErrors.add(bundle);
            }
        }
    }

    /**
     * Writes one "name/version" line per bundle, each ending in a newline; bundles a 1 and b 2
     * give "a/1\nb/2\n", and an empty list gives "".
     */
    @NonNull
    static String getStringOfMissingTargetBundles(@NonNull List<RetentionBundleV1IdentifierModel> missingTargetBundles) {
        StringBuilder missingTargetBundleList = new StringBuilder();
        for (RetentionBundleV1IdentifierModel bundle : missingTargetBundles) {
            missingTargetBundleList.append(bundle.getBundleName()).append("/").append(bundle.getBundleVersion()).append("\n");
        }
        return missingTargetBundleList.toString();
    }

    /**
     * A bundle becomes a candidate only if it is in both reports, which makes this an intersection
     * built on RetentionBundleModel's equals and hashCode. Candidates are sorted oldest first by
     * distribution time and capped at the configured maximum. Example: version report {A,B,C},
     * days report {B,C,D}, maximum 1 gives {B,C}, and only the older of B and C is returned.
     */
    @NonNull
    List<RetentionBundleV1IdentifierModel> getBundlesForDeletionByBackgroundCleanupJob() {
        int maxDeletions = bundleRetentionConfigService.getConfig().getMaxDeletionsPerBackgroundRun();
        log.info("Target bundle retention background cleanup job is looking for bundles to delete. Limited by %d bundles.".formatted(maxDeletions));
        //Get a list of fitting by both filters - number of bundle versions and the retention days
        Set<RetentionBundleModel> bundleModels = new HashSet<>();
        boolean isFirstReport = true;
        for (RetentionBundlePageRequestModel pageRequestModel : pageRequestModels) {
            // The "*" pattern, offset 0 and a limit of Integer.MAX_VALUE fetch the whole report as
            // a single page.
            RetentionBundlePageResponseModel retentionReport = getRetentionReport(
                    pageRequestModel, "*", 0, Integer.MAX_VALUE, "distribution_time", "asc");
            if (isFirstReport) {
                isFirstReport = false;
                // An empty first report ends the loop, since the intersection would be empty
                // anyway, and the second query is not run.
                if (retentionReport.getItems().isEmpty()) {
                    break;
                }
                bundleModels.addAll(retentionReport.getItems());
            } else {
                bundleModels.retainAll(retentionReport.getItems());
            }
        }

        List<RetentionBundleV1IdentifierModel> bundlesForDeletion = new ArrayList<>();
        // A maximum of zero gives an empty list; a negative maximum makes Stream.limit throw
        // IllegalArgumentException.
        bundleModels
                .stream()
                .sorted(Comparator.comparing(RetentionBundleModel::getDistributionTime))
                .limit(maxDeletions)
                .forEach(model -> {
                    String name = model.getBundleName();
                    String version = model.getBundleVersion();
                    bundlesForDeletion.add(new RetentionBundleV1IdentifierModel(name, version));
                });
        return bundlesForDeletion;
    }
}
