package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;

import lombok.NonNull;

/**
 * Keeps one background retention cleanup job in step with the stored retention config and toggling
 * state. Callers pass both models so the job can be scheduled, moved to a new cron pattern or
 * cancelled.
 */
public interface BundleRetentionCleanupSchedulerService {
    /**
     * Schedules background cleanup service based on current bundle retention stored configuration.
     */
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void scheduleBackgroundCleanup();

    /**
     * Using update of scheduling service configuration.
     *
     * @param configModel   - New cron expression configuration model.
     * @param togglingModel - Current config toggling model.
     */
    void updateSchedulingConfig(@NonNull BundleRetentionConfigModel configModel, @NonNull BundleRetentionTogglingModel togglingModel);

    /**
     * @return true if service is scheduled.
     */
    boolean isScheduled();
}
