package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;

import lombok.NonNull;

/**
 * A sub service that handles changes of the bundle retention configuration.
 */
public interface BundleRetentionConfigChangedHandlingService {
    /**
     * On change in {@link BundleRetentionConfigModel}, action should be taken based on
     * differences between previous and current {@link BundleRetentionConfigModel} that should be taken care of.
     *
     * @param previousConfigModel - Previous {@link BundleRetentionConfigModel}.
     * @param currentConfigModel  - Current {@link BundleRetentionConfigModel}.
     * @param currentTogglingModel - Current {@link BundleRetentionTogglingModel}.
     */
    void onConfigChanged(@NonNull BundleRetentionConfigModel previousConfigModel,
                         @NonNull BundleRetentionConfigModel currentConfigModel,
                         @NonNull BundleRetentionTogglingModel currentTogglingModel);

    /**
     * On change in {@link BundleRetentionTogglingModel}, action should be taken based on
     * differences between previous and current {@link BundleRetentionTogglingModel} that should be taken care of.
     *
     * @param previousTogglingModel - Previous {@link BundleRetentionTogglingModel}.
     * @param currentTogglingModel - Current {@link BundleRetentionTogglingModel}.
     * @param currentConfigModel  - Current {@link BundleRetentionConfigModel}.
     */
    void onTogglingChanged(@NonNull BundleRetentionTogglingModel previousTogglingModel,
                           @NonNull BundleRetentionTogglingModel currentTogglingModel,
                           @NonNull BundleRetentionConfigModel currentConfigModel);
}
