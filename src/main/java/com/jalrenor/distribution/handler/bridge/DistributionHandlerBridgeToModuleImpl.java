/*
 * Serves as the bridge the host calls into: it holds the retention, cleanup-scheduling and
 * target-bundle-action services, and forwards each call to one of them. When the context is
 * created, it runs every injected DB convertor and then schedules the retention and actions
 * background cleanups. Propagated retention operations arrive as JSON, are parsed, handled by the
 * retention service and answered as a JSON result model. Failures become an unsuccessful result
 * rather than an exception. Feature checks use a toggle looked up through the Artifactory bridge;
 * for retention, a stored enable setting must also be on.
 */
package com.jalrenor.distribution.handler.bridge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToModule;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.acl.model.actions.TargetBundleActionsBaseModel;
import com.jalrenor.distribution.handler.model.retention.BaseRetentionPropagationOperationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionPropagationResultModel;
import com.jalrenor.distribution.handler.service.actions.TargetBundleActionsCleanupService;
import com.jalrenor.distribution.handler.service.actions.TargetBundleActionsService;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionCleanupSchedulerService;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionConfigService;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionService;
import com.jalrenor.distribution.handler.storage.conversion.DbConvertor;
import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureTurnedOffException;
import com.jalrenor.distribution.handler.toggle.checkfunction.FeatureToggleCheckFactory;
import com.jalrenor.distribution.handler.toggle.checkfunction.FunctionToggleCheck;
import com.jalrenor.distribution.handler.utils.retention.PropagationUtils;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DistributionHandlerBridgeToModuleImpl implements DistributionHandlerBridgeToModule {

    /**
     * Spring injects every DbConvertor bean here, and runDBConvertors applies them in this list
     * order.
     */
    private final List<DbConvertor> convertors;
    private final BundleRetentionService bundleRetentionService;
    private final BundleRetentionConfigService bundleRetentionConfigService;
    private final BundleRetentionCleanupSchedulerService bundleRetentionCleanupSchedulerService;
    private final TargetBundleActionsService targetBundleActionsService;
    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;
    private final TargetBundleActionsCleanupService targetBundleActionsCleanupService;
    /**
     * A default-configured mapper, used only to serialize the result models that onPropagated
     * returns.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public DistributionHandlerBridgeToModuleImpl(@NonNull List<DbConvertor> convertors,
                                                 @NonNull BundleRetentionService bundleRetentionService,
                                                 @NonNull BundleRetentionConfigService bundleRetentionConfigService,
                                                 @NonNull BundleRetentionCleanupSchedulerService bundleRetentionCleanupSchedulerService,
                                                 @NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
                                                 @NonNull TargetBundleActionsService targetBundleActionsService,
                                                 @NonNull TargetBundleActionsCleanupService targetBundleActionsCleanupService) {
        this.convertors = convertors;
        this.bundleRetentionService = bundleRetentionService;
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        this.bundleRetentionCleanupSchedulerService = bundleRetentionCleanupSchedulerService;
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.targetBundleActionsService = targetBundleActionsService;
        this.targetBundleActionsCleanupService = targetBundleActionsCleanupService;
    }

    @Override
    public void onContextCreated() throws TargetBundleRetentionException {
        // Convertors run before either cleanup is scheduled; if one throws, the exception leaves
        // this method and nothing gets scheduled.
        runDBConvertors();
        scheduleBackgroundCleanup();
    }

    @Override
    public void runCleanup() throws TargetBundleRetentionException, BundleFeatureTurnedOffException {
        bundleRetentionService.runBackgroundRetention();
    }

    @Override
    public void runTargetBundleActionsCleanup() {
        targetBundleActionsCleanupService.runBackgroundCleanup();
    }

    private void runDBConvertors() {
        // forEach stops at the first convertor that throws, so the convertors after it in the list
        // are not run.
        convertors.forEach(DbConvertor::convert);
    }

    @NonNull
    @Override
    public String onPropagated(@NonNull String operationJson) {
        log.info("Target bundle retention is propagating operation [%s]".formatted(operationJson));
        try {
            BaseRetentionPropagationOperationModel operationModel = PropagationUtils.fromJson(operationJson);
            // PropagationUtils yields null for JSON it cannot map to a known operation, and that
            // case is answered with success false instead of an exception.
            if (operationModel == null) {
                log.error("Target bundle retention unrecognized propagated operation [%s]".formatted(operationJson));
                return objectMapper.writeValueAsString(new RetentionPropagationResultModel(false, "Cannot recognize operation model [%s]".formatted(operationJson)));
            }
            // Whatever result model the retention service returns is serialized and returned
            // unchanged.
            RetentionPropagationResultModel propagationResultModel = bundleRetentionService.handlePropagatedOperation(operationModel);
            String resultJson = objectMapper.writeValueAsString(propagationResultModel);
            log.info("Target bundle retention propagation result: [%s]".formatted(resultJson));
            return resultJson;
        } catch (Exception e) {
            log.error("Propagation operation handling failed.", e);
            try {
                //We fail gracefully
                return objectMapper.writeValueAsString(new RetentionPropagationResultModel(false, "Propagation operation handling failed."));
            } catch (JsonProcessingException e1) {
                // Reached only if even the fixed failure result cannot be serialized, which is the
                // one path where this method throws.
                throw new TargetBundleRetentionException("Cannot serialize result model.", e1);
            }
        }
    }

    @Override
    public boolean isRetentionFeatureEnabled() {
        FunctionToggleCheck checkFunction = FeatureToggleCheckFactory.getCheckFunction(BundleFeature.RETENTION, bridgeToArtifactory);
        // Both conditions must hold, and && short-circuits, so the stored retention setting is
        // read only when the toggle is on.
        boolean isEnabled = checkFunction.isEnabled() &&
                bundleRetentionConfigService.getBundleRetentionEnable().isEnable();
        log.debug("Target Bundles Retention feature is " + (isEnabled ? "enabled" : "disabled"));
        return isEnabled;
    }

    @Override
    public boolean isActionsFeatureEnabled() {
        FunctionToggleCheck checkFunction = FeatureToggleCheckFactory.getCheckFunction(BundleFeature.TARGET_BUNDLE_ACTIONS, bridgeToArtifactory);
        // Unlike retention, only the toggle decides here; no stored setting is consulted.
        boolean isEnabled = checkFunction.isEnabled();
        log.debug("Target Bundles Actions feature is " + (isEnabled ? "enabled" : "disabled"));
        return isEnabled;
    }

    @Override
    public void writeBundleLocallyDeletedFromTarget(@NonNull TargetBundleActionsBaseModel baseModel) {
        // The given action model is written as provided, and this method performs no feature check
        // of its own.
        targetBundleActionsService.writeTargetBundleAction(baseModel);
    }

    private void scheduleBackgroundCleanup() {
        // Called only from onContextCreated, so both cleanups are scheduled after the DB
        // convertors have run.
        bundleRetentionCleanupSchedulerService.scheduleBackgroundCleanup();
        targetBundleActionsCleanupService.scheduleActionsCleanup();
    }
}
