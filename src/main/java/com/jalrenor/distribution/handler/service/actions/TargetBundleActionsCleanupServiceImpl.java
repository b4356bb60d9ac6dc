/*
 * Schedules and performs time-based deletion of stored target bundle actions, taking both the cron
 * expression and the retention period from system config through the bridge.
 * scheduleActionsCleanup hands the cron expression to the bridge, which does the actual
 * scheduling. runBackgroundCleanup computes a cutoff time and has the DAO delete every action
 * older than it.
 */
package com.jalrenor.distribution.handler.service.actions;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.storage.TargetBundleActionsDao;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * This service is used to clean up target bundle actions older than pre-configured amount of time from the database.
 */
@Slf4j
@Component
public class TargetBundleActionsCleanupServiceImpl implements TargetBundleActionsCleanupService {

    private static final String CRON_JOB_CONFIG_KEY = "artifactory.target.bundle.actions.cron";
    private static final String DELETE_ACTIONS_AFTER_HOURS_CONFIG_KEY = "artifactory.target.bundle.actions.deleteAfterHours";
    private static final String DEFAULT_CRON_PATTERN = "0 0 2 ? * * *"; // Default cron pattern is once a day at 2:00 AM
    private static final long DEFAULT_DELETE_ACTIONS_AFTER_HOURS = TimeUnit.DAYS.toHours(30); // Default is 30 days

    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;
    private final TargetBundleActionsDao targetBundleActionsDao;

    @Autowired
    public TargetBundleActionsCleanupServiceImpl(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
                                                 @NonNull TargetBundleActionsDao targetBundleActionsDao) {
        this.bridgeToArtifactory = bridgeToArtifactory;
        this.targetBundleActionsDao = targetBundleActionsDao;
    }

    @Override
    public void scheduleActionsCleanup() {
        String cron = bridgeToArtifactory.getSysConfig().get(CRON_JOB_CONFIG_KEY, DEFAULT_CRON_PATTERN);
        log.info("Scheduling a cleanup job for Target bundle actions, with cron: {}", cron);
        bridgeToArtifactory.scheduleTargetBundleActionsCleanup(cron);
    }

    @Override
    @Async
    public void runBackgroundCleanup() {
        long deleteActionsAfterHours = bridgeToArtifactory.getSysConfig().getLong(DELETE_ACTIONS_AFTER_HOURS_CONFIG_KEY, DEFAULT_DELETE_ACTIONS_AFTER_HOURS);
        // Cutoff in epoch milliseconds: with the default 720 hours, a run at noon on day 31
        // deletes actions created before noon on day 1, which is 30 days earlier.
        long timeStamp = DateTime.now().minusHours((int) deleteActionsAfterHours).getMillis();
        // Returns the number of rows removed, which is used only for the log line.
        int deletedActions = targetBundleActionsDao.deleteTargetBundleActionsByTime(timeStamp);
        log.info("Deleted {} target bundle actions older then {} hours", deletedActions, deleteActionsAfterHours);
    }
}
