package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * An implementation of {@link BundleRetentionCleanupSchedulerService}.
 * <p>
 * Described in a matter of not thread safe, but accessing to its properties as synchronized to avoid race conditions.
 */
@Slf4j
@Component
public class BundleRetentionCleanupSchedulerServiceImpl implements BundleRetentionCleanupSchedulerService {

    @NonNull
    private final BundleRetentionConfigService bundleRetentionConfigService;

    @NonNull
    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;

    // Main state of scheduling service
    JobState jobState = new NoJobState();

    @Autowired
    public BundleRetentionCleanupSchedulerServiceImpl(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
                                                      @NonNull @Lazy BundleRetentionConfigService bundleRetentionConfigService) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.bundleRetentionConfigService = bundleRetentionConfigService;
    }

    @Override
    public void scheduleBackgroundCleanup() {
        // Reads the stored config and toggling, then goes through the same synchronized path as
        // live updates.
        BundleRetentionConfigModel configModel = bundleRetentionConfigService.getConfig();
        updateSchedulingConfig(configModel, bundleRetentionConfigService.getBundleRetentionEnable());
        if (isScheduled()) {
            log.info("Target bundle retention background cleanup scheduled with cron expression %s".formatted(configModel.getCronPattern()));
        } else {
            log.info("Target bundle retention background cleanup is not scheduled");
        }
    }

    @Override
    public synchronized void updateSchedulingConfig(@NonNull BundleRetentionConfigModel configModel, @NonNull BundleRetentionTogglingModel togglingModel) {
        // Validation runs before any state change, so if it throws, the current job and state stay
        // as they were.
        configModel.validateConfiguration();
        // Every transition runs under this object's monitor, so concurrent updates cannot both
        // start a job.
        jobState = jobState.apply(configModel, togglingModel);
    }

    @Override
    public synchronized boolean isScheduled() {
        return jobState.isScheduled();
    }

    /**
     * An abstract state of the scheduling job.
     * Each state is implemented as an inner class, so it accesses the same services of this class.
     */
    abstract class JobState {
        /**
         * Based on target configuration, maybe update scheduling job as current background job,
         * or removing it according to settings and both together.
         *
         * @param configModel   - Target scheduling configuration.
         * @param togglingModel - Target toggling configuration.
         * @return A new job state based on current and target configurations and service states.
         */
        @NonNull
        abstract JobState apply(@NonNull BundleRetentionConfigModel configModel, @NonNull BundleRetentionTogglingModel togglingModel);

        /**
         * @return true if service is scheduled.
         */
        abstract boolean isScheduled();

        /**
         * Calls artifactory to schedule cleanup service.
         *
         * @param configModel - Bundle retention config to schedule.
         * @return A new job running state if the scheduling operation was successful.
         */
        @Nullable
        protected JobState startJob(@NonNull BundleRetentionConfigModel configModel) {
            // Returns null when scheduling fails, so the caller keeps its current state (none once
            // its job is cancelled) and a later update can retry.
            try {
                String jobToken = bridgeToArtifactory.scheduleRetentionCleanup(configModel.getCronPattern());
                log.info("Target bundle retention cleanup job is successfully scheduled. Token=" + jobToken);
                return new JobRunningState(jobToken, configModel);
            } catch (TargetBundleRetentionException e) {
                log.error("Failed to schedule target bundle retention cleanup job.", e);
                return null;
            }
        }
    }

    /**
     * An internal state that doesn't run scheduled tasks.
     */
    class NoJobState extends JobState {

        @NonNull
        @Override
        public JobState apply(@NonNull BundleRetentionConfigModel configModel, @NonNull BundleRetentionTogglingModel togglingModel) {
            // Stays in this state unless the job should run and scheduling actually succeeds.
            JobState next = this;
            if (isBackgroundJobShouldRun(configModel, togglingModel)) {
                @Nullable
                JobState jobState = startJob(configModel);
                next = jobState == null ? next : jobState;
            }
            return next;
        }

        @Override
        boolean isScheduled() {
            return false;
        }
    }

    /**
     * An internal state that running a scheduled task.
     */
    class JobRunningState extends JobState {
        /**
         * The token is the only handle for cancelling the job; the config is kept only to compare
         * cron patterns.
         */
        private final String jobToken;
        private final BundleRetentionConfigModel configModel;

        JobRunningState(@NonNull String jobToken, @NonNull BundleRetentionConfigModel configModel) {
            this.jobToken = jobToken;
            this.configModel = configModel;
        }

        @NonNull
        @Override
        public JobState apply(@NonNull BundleRetentionConfigModel targetConfigModel, @NonNull BundleRetentionTogglingModel targetTogglingModel) {
            // Moves to NoJobState only when the cancel succeeds; on failure the token is kept for
            // a later attempt.
            if (!isBackgroundJobShouldRun(targetConfigModel, targetTogglingModel) && cancelJob()) {
                return new NoJobState();
            }
            // Only a change in the cron pattern reschedules. Other config fields changing leave
            // the running job alone, and two null patterns count as equal.
            if (!Objects.equals(configModel.getCronPattern(), targetConfigModel.getCronPattern()) && cancelJob()) {
                @Nullable
                JobState jobState = startJob(targetConfigModel);
                return jobState == null ? new NoJobState() : jobState;
            }
            return this;
        }

        /**
         * Cancels the scheduled cleanup job.
         * Will log an error in failure.
         *
         * @return true if the job was successfully cancelled.
         */
        private boolean cancelJob() {
            try {
                bridgeToArtifactory.cancelScheduledRetentionCleanup(jobToken);
                return true;
            } catch (TargetBundleRetentionException e) {
                log.error("Failed to cancel target bundle retention cleanup job.", e);
                return false;
            }
        }

        @Override
        boolean isScheduled() {
            return true;
        }
    }

    /**
     * @return true if settings requires scheduling to run in background.
     */
    private static boolean isBackgroundJobShouldRun(@NonNull BundleRetentionConfigModel configModel,
                                                    @NonNull BundleRetentionTogglingModel togglingModel) {
        // A null automatic flag counts as false; the job runs only when the flag is explicitly
        // true and retention is enabled.
        return Objects.equals(Boolean.TRUE, configModel.getAutomatic()) && togglingModel.isEnable();
    }
}
