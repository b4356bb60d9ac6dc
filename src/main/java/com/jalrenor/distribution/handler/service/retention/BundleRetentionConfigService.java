package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;

import lombok.NonNull;

/**
 * A service that contains actions related to target bundle retention configuration.
 */
public interface BundleRetentionConfigService {
    /**
     * Updates the target bundle retention config and notifies all the possible listeners of the change:
     * * Will schedule the cleanup job if needed;
     * * Will propagate an update to all nodes.
     *
     * @param configModel - Target config to update.
     */
    void updateConfig(@NonNull BundleRetentionConfigModel configModel);

    /**
     * Get's current bundle retention configuration stored in the db.
     *
     * @return Current bundle retention configuration stored in the db.
     */
    @NonNull
    BundleRetentionConfigModel getConfig();

    /**
     * @return Bundle retention activation state.
     */
    @NonNull
    BundleRetentionTogglingModel getBundleRetentionEnable();

    /**
     * @param enable - Bundle retention activation state.
     */
    void setBundleRetentionEnable(boolean enable);

    /**
     * @param timeMillis - Last time bundle retention cleanup ran. (In millis)
     */
    void updateLastCleanupRunTime(long timeMillis);

    /**
     * @return Last time bundle retention cleanup ran. (In millis)
     */
    long getLastCleanupRunTime();
}
