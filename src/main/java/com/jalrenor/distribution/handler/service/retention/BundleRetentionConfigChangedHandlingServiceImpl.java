package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.model.retention.RescheduleCleanupOperationModel;
import com.jalrenor.distribution.handler.utils.retention.PropagationUtils;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An implementation of {@link BundleRetentionConfigChangedHandlingService}.
 */
@Slf4j
@Component
public class BundleRetentionConfigChangedHandlingServiceImpl implements BundleRetentionConfigChangedHandlingService {

    private final BundleRetentionCleanupSchedulerService bundleRetentionCleanupSchedulerService;
    private final PropagationService propagationService;

    @Autowired
    public BundleRetentionConfigChangedHandlingServiceImpl(@NonNull BundleRetentionCleanupSchedulerService bundleRetentionCleanupSchedulerService,
                                                           @NonNull PropagationService propagationService) {
        this.bundleRetentionCleanupSchedulerService = bundleRetentionCleanupSchedulerService;
        this.propagationService = propagationService;
    }

    /**
     * On change in {@link BundleRetentionConfigModel}, action should be taken based on
     * differences between previous and current {@link BundleRetentionConfigModel} that should be taken care of.
     *
     * @param previousConfigModel - Previous {@link BundleRetentionConfigModel}.
     * @param currentConfigModel  - Current {@link BundleRetentionConfigModel}.
     */
    @Override
    public void onConfigChanged(@NonNull BundleRetentionConfigModel previousConfigModel,
                                @NonNull BundleRetentionConfigModel currentConfigModel,
                                @NonNull BundleRetentionTogglingModel currentTogglingModel) {
        // Config changes act only while retention is enabled. When disabled, nothing is scheduled
        // or propagated, and the stored config is picked up when retention is next enabled.
        if (currentTogglingModel.isEnable()) {
            // The local scheduler is updated before the change is propagated to other nodes.
            bundleRetentionCleanupSchedulerService.updateSchedulingConfig(currentConfigModel, currentTogglingModel);

            // Toggling did not change here, so the same toggling model is passed as previous and
            // current; only config differences decide propagation.
            if (PropagationUtils.isSchedulingPropagationRequired(previousConfigModel, currentConfigModel, currentTogglingModel, currentTogglingModel)) {
                propagationService.propagateOperation(new RescheduleCleanupOperationModel());
            }
        }
    }

    /**
     * On change in {@link BundleRetentionTogglingModel}, action should be taken based on
     * differences between previous and current {@link BundleRetentionTogglingModel} that should be taken care of.
     *
     * @param previousTogglingModel - Previous {@link BundleRetentionTogglingModel}.
     * @param currentTogglingModel  - Current {@link BundleRetentionTogglingModel}.
     * @param currentConfigModel    - Current {@link BundleRetentionConfigModel}.
     */
    @Override
    public void onTogglingChanged(@NonNull BundleRetentionTogglingModel previousTogglingModel,
                                  @NonNull BundleRetentionTogglingModel currentTogglingModel,
                                  @NonNull BundleRetentionConfigModel currentConfigModel) {
        // Applied whatever the new value is, so that disabling cancels a running job and enabling
        // starts one.
        bundleRetentionCleanupSchedulerService.updateSchedulingConfig(currentConfigModel, currentTogglingModel);

        // Only toggling changed, so the current config is passed as both previous and current.
        if (PropagationUtils.isSchedulingPropagationRequired(currentConfigModel, currentConfigModel, previousTogglingModel, currentTogglingModel)) {
            propagationService.propagateOperation(new RescheduleCleanupOperationModel());
        }
    }
}
