package com.jalrenor.distribution.handler.acl.bridge;

import com.jalrenor.distribution.handler.acl.SysConfig;
import com.jalrenor.distribution.handler.acl.model.ArtifactoryDetails;

import java.util.Map;

import lombok.NonNull;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

/**
 * What the module calls on its host. The host implements it and hands it in as a Spring bean.
 */
public interface DistributionHandlerBridgeToArtifactory {

    @NonNull
    SysConfig getSysConfig();

    /**
     * @return a token that cancels the job.
     */
    @NonNull
    String scheduleRetentionCleanup(@NonNull String cron);

    void cancelScheduledRetentionCleanup(@NonNull String token);

    void scheduleTargetBundleActionsCleanup(@NonNull String cron);

    @NonNull
    AccessClient getAccessClient();

    long getNextDatabaseId();

    @NonNull
    DbType getDatabaseType();

    @NonNull
    JdbcHelper getJdbcHelper();

    @NonNull
    ArtifactoryDetails getArtifactoryDetails();

    void deleteTargetBundle(@NonNull String bundleName, @NonNull String bundleVersion);

    void markTargetBundleKeep(@NonNull String bundleName, @NonNull String bundleVersion, boolean keep);

    /**
     * @return each node's answer, by node.
     */
    @NonNull
    Map<String, String> propagateToNeighbours(@NonNull String operationJson);

    boolean isGrantedByAccessToken(@NonNull PermissionScope permissionScope);
}
