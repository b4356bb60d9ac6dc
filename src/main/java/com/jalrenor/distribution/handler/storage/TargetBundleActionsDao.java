/*
 * Stores and queries target bundle action records through the dialect-specific query factory.
 * Writes bind all eleven fields of an action entity. Reads select actions matching an action type
 * and source service id, capped by a limit, and map rows back to entities. Cleanup deletes actions
 * either by creation time, returning the removed row count, or by id in batches of at most
 * PARTITION_SIZE ids.
 */
package com.jalrenor.distribution.handler.storage;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.actions.internal.TargetBundleActionEntity;
import com.jalrenor.distribution.handler.storage.queries.QueryFactory;
import com.jalrenor.distribution.handler.utils.ValidationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;
import org.jfrog.storage.JdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TargetBundleActionsDao extends BaseDao {
    private static final String FIELD_ACTION_ID = "action_id";
    private static final String FIELD_BUNDLE_NAME = "bundle_name";
    private static final String FIELD_BUNDLE_VERSION = "bundle_version";
    private static final String FIELD_BUNDLE_SIGNATURE_CHECKSUM = "bundle_signature_checksum";
    private static final String FIELD_SOURCE_SERVICE_ID = "source_service_id";
    private static final String FIELD_ACTION = "action";
    private static final String FIELD_CREATED = "created";
    private static final String FIELD_CREATED_BY = "created_by";
    private static final String FIELD_MODIFIED = "modified";
    private static final String FIELD_MODIFIED_BY = "modified_by";
    private static final String FIELD_STORING_REPOSITORY = "storing_repository";
    /**
     * Upper bound on ids per delete statement in deleteTargetBundleActionsById. For example, 450
     * ids become batches of 200, 200 and 50.
     */
    public static final int PARTITION_SIZE = 200;

    @Autowired
    public TargetBundleActionsDao(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        super(bridgeToArtifactory);
    }

    @NonNull
    public List<TargetBundleActionEntity> findTargetBundleActions(
            @NonNull final TargetBundleAction action,
            @NonNull final String sourceServiceId,
            int limit
    ) throws SQLException {

        // The limit is checked before the factory builds it into the query text.
        ValidationUtils.validateNonNegative(limit, Constants.INVALID_LIMIT_ERR_MSG);

        final QueryFactory queryFactory = getQueryFactory();
        final String query = queryFactory.getTargetBundleActionsByServiceIdAndAction(limit);

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();
        // The action is bound by its enum name, and the service id second. This order must match
        // the factory query's placeholders.
        try (final ResultSet resultSet = jdbcHelper.executeSelect(query, action.name(), sourceServiceId)) {
            return mapToTargetBundleActionEntity(resultSet);
        }
    }

    /**
     * Returns the number of rows deleted, that is, actions created before the given time. SQL
     * errors are logged and turned into 0 instead of being thrown, so a failure and a call that
     * matched no rows look the same to the caller.
     */
    public int deleteTargetBundleActionsByTime(long createdBefore) {

        final QueryFactory queryFactory = getQueryFactory();
        final String query = queryFactory.deleteTargetBundleActionsByTime();

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();

        try {
            return jdbcHelper.executeUpdate(query, createdBefore);
        } catch (SQLException e) {
            log.error("Error while trying to delete target bundle actions {}", e.getMessage());
            return 0;
        }
    }

    @NonNull
    private List<TargetBundleActionEntity> mapToTargetBundleActionEntity(@NonNull final ResultSet resultSet) throws SQLException {
        List<TargetBundleActionEntity> targetBundleActionEntities = new ArrayList<>();
        while (resultSet.next()) {
            TargetBundleActionEntity targetBundleActionEntity = TargetBundleActionEntity.builder()
                    .actionId(resultSet.getLong(FIELD_ACTION_ID))
                    .bundleName(resultSet.getString(FIELD_BUNDLE_NAME))
                    .bundleVersion(resultSet.getString(FIELD_BUNDLE_VERSION))
                    .bundleSignatureChecksum(resultSet.getString(FIELD_BUNDLE_SIGNATURE_CHECKSUM))
                    .sourceServiceId(resultSet.getString(FIELD_SOURCE_SERVICE_ID))
                    .action(TargetBundleAction.valueOf(resultSet.getString(FIELD_ACTION)))
                    .created(resultSet.getLong(FIELD_CREATED))
                    .createdBy(resultSet.getString(FIELD_CREATED_BY))
                    .modified(resultSet.getLong(FIELD_MODIFIED))
                    .modifiedBy(resultSet.getString(FIELD_MODIFIED_BY))
                    .storingRepo(resultSet.getString(FIELD_STORING_REPOSITORY))
                    .build();

            targetBundleActionEntities.add(targetBundleActionEntity);
        }

        return targetBundleActionEntities;
    }

    public void writeTargetBundleAction(@NonNull final TargetBundleActionEntity entity) throws SQLException {

        final QueryFactory queryFactory = getQueryFactory();
        final String query = queryFactory.insertIntoTargetBundleActions();

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();
        // These eleven arguments must follow the placeholder order of the factory's insert
        // statement. The storing repository comes last.
        jdbcHelper.executeUpdate(query,
                entity.getActionId(),
                entity.getBundleName(),
                entity.getBundleVersion(),
                entity.getBundleSignatureChecksum(),
                entity.getSourceServiceId(),
                entity.getAction().name(),
                entity.getCreated(),
                entity.getCreatedBy(),
                entity.getModified(),
                entity.getModifiedBy(),
                entity.getStoringRepo()
        );

        // Logged only after the update returns without an exception.
        log.info("Succeeded to write target bundle action for release bundle {}:{}/{}.",
                entity.getStoringRepo(), entity.getBundleName(), entity.getBundleVersion());
    }

    public void deleteTargetBundleActionsById(@NonNull final List<Long> items) throws SQLException {

        final QueryFactory queryFactory = getQueryFactory();
        final String query = queryFactory.deleteTargetBundleActionsById();

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();

        // Split the items into partitions of max 200 items each
        List<List<Long>> listOfPartitions = ListUtils.partition(items, PARTITION_SIZE);

        // Execute a separate query for each partition
        for (List<Long> partition : listOfPartitions) {
            // Each batch is its own update. If a later batch throws, the deletes of earlier
            // batches have already executed, and the remaining batches are skipped.
            jdbcHelper.executeUpdate(query, partition);
        }
    }
}
