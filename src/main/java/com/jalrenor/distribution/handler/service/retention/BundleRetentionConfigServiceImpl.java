/*
 * Stores the bundle retention settings (the retention config, the enable toggle and the last
 * cleanup time) under three fixed keys in a platform config client taken from the Artifactory
 * bridge, and falls back to defaults when an entry is absent. Writes to the config or the toggle
 * first read the previous value, then store the new one, then pass the previous and current values
 * to the change handler, which updates scheduling and may propagate a reschedule operation. The
 * client is created lazily on first use and reused by every later call.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionLastCleanupModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.utils.retention.BundleRetentionConfigUtils;

import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link BundleRetentionConfigService} that works with {@link GrpcPlatformConfigClient} to interact with the data base.
 */
@Slf4j
@Component
public class BundleRetentionConfigServiceImpl implements BundleRetentionConfigService {

    /**
     * This is used only when no toggle entry is stored, so retention stays off until it is
     * explicitly enabled.
     */
    public static final boolean DEFAULT_ACTIVITY_STATUS = false;
    public static final String BUNDLE_RETENTION_CONFIG_KEY = "BUNDLE_RETENTION_CONFIG";
    public static final String BUNDLE_RETENTION_TOGGLING_KEY = "BUNDLE_RETENTION_TOGGLING";
    public static final String BUNDLE_RETENTION_LAST_CLEANUP_TIME_KEY = "BUNDLE_RETENTION_LAST_CLEANUP";

    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;
    private final BundleRetentionConfigChangedHandlingService configChangeHandler;

    /**
     * The lock guards only the one-time creation of the client, and volatile makes the assigned
     * reference visible to threads that skip the lock on the fast path.
     */
    private final ReentrantLock grpcPlatformConfigClientLock = new ReentrantLock();
    private volatile GrpcPlatformConfigClient grpcPlatformConfigClient = null;

    @Autowired
    public BundleRetentionConfigServiceImpl(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
                                            @NonNull BundleRetentionConfigChangedHandlingService configChangeHandler) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.configChangeHandler = configChangeHandler;
    }

    @Override
    public void updateConfig(@NonNull BundleRetentionConfigModel newConfigModel) {
        log.info("Target bundle retention is going to update config: %s".formatted(newConfigModel));

        // Validation runs before anything is read or written, so if it throws on a bad model,
        // nothing is stored and no handler is notified.
        newConfigModel.validateConfiguration();
        BundleRetentionConfigModel previousConfigModel = getConfig();

        // An empty result means nothing is written and the handler is not called; the utility
        // decides when the merge is empty.
        Optional<BundleRetentionConfigModel> mergedTargetBundleConfig = BundleRetentionConfigUtils.merge(previousConfigModel, newConfigModel);

        mergedTargetBundleConfig.ifPresent(configModel -> {
            getGrpcPlatformConfigClient().setConfig(BUNDLE_RETENTION_CONFIG_KEY, configModel, false);
            log.info("Target bundle retention config has updated to %s".formatted(configModel));

            // The toggle is read after the write, and onConfigChanged acts only when it is
            // enabled, so updating the config while retention is disabled stores it without
            // rescheduling.
            configChangeHandler.onConfigChanged(previousConfigModel, configModel, getBundleRetentionEnable());
        });
    }

    @NonNull
    @Override
    public BundleRetentionConfigModel getConfig() {
        return getGrpcPlatformConfigClient().getConfig(BUNDLE_RETENTION_CONFIG_KEY, BundleRetentionConfigModel.class)
                .orElse(BundleRetentionConfigModel.DEFAULT);
    }

    @NonNull
    @Override
    public BundleRetentionTogglingModel getBundleRetentionEnable() {
        return getGrpcPlatformConfigClient().getConfig(BUNDLE_RETENTION_TOGGLING_KEY, BundleRetentionTogglingModel.class)
                .orElse(new BundleRetentionTogglingModel(DEFAULT_ACTIVITY_STATUS));
    }

    @Override
    public void setBundleRetentionEnable(boolean enable) {
        // The toggle is read before the write so the handler can compare the old state with the
        // new one.
        BundleRetentionTogglingModel previousTogglingModel = getBundleRetentionEnable();
        BundleRetentionTogglingModel currentTogglingModel = new BundleRetentionTogglingModel(enable);
        log.info("Target bundle retention is going to be %s.".formatted(enable ? "enabled" : "disabled"));
        getGrpcPlatformConfigClient().setConfig(BUNDLE_RETENTION_TOGGLING_KEY, currentTogglingModel, false);
        log.info("Target bundle retention is %s.".formatted(enable ? "enabled" : "disabled"));

        // The config is read fresh and, in the handler, serves as both the previous and the
        // current config for the propagation check, so only the toggle difference matters there.
        configChangeHandler.onTogglingChanged(previousTogglingModel, currentTogglingModel, getConfig());
    }

    @Override
    public void updateLastCleanupRunTime(long timeMillis) {
        log.info("Target bundle retention updating last cleanup time: %s.".formatted(new DateTime(timeMillis)));
        getGrpcPlatformConfigClient().setConfig(BUNDLE_RETENTION_LAST_CLEANUP_TIME_KEY, new BundleRetentionLastCleanupModel(timeMillis), false);
        log.info("Target bundle retention last cleanup time has updated: %s.".formatted(new DateTime(timeMillis)));
    }

    @Override
    public long getLastCleanupRunTime() {
        // A missing entry gives 0, so callers see 0 when no cleanup time has been stored.
        BundleRetentionLastCleanupModel model = getGrpcPlatformConfigClient().getConfig(BUNDLE_RETENTION_LAST_CLEANUP_TIME_KEY, BundleRetentionLastCleanupModel.class)
                .orElse(new BundleRetentionLastCleanupModel(0L));
        return model.getLastRunTime();
    }

    @NonNull
    private GrpcPlatformConfigClient getGrpcPlatformConfigClient() {
        // This uses double-checked creation: the unlocked null check avoids locking once the
        // client exists, and the second check under the lock stops two threads that both saw null
        // from each fetching a client.
        if (grpcPlatformConfigClient == null) {
            try {
                grpcPlatformConfigClientLock.lock();
                if (grpcPlatformConfigClient == null) {
                    grpcPlatformConfigClient = bridgeToArtifactory.getAccessClient().cachedGrpcPlatformConfigs();
                }
            } finally {
                grpcPlatformConfigClientLock.unlock();
            }
        }
        return grpcPlatformConfigClient;
    }
}
