/*
 * Reads and writes the retention audit table. Writes bind an audit entity's five fields into the
 * insert statement from the dialect-specific query factory. Reads check the sort column and
 * direction against fixed allow-lists, ask the factory for a paged select, and map each row back
 * into an entity. A separate count query gives the table's total row count for paging.
 */
package com.jalrenor.distribution.handler.storage;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;
import com.jalrenor.distribution.handler.model.retention.internal.BundleRetentionAuditEntity;
import com.jalrenor.distribution.handler.storage.queries.QueryFactory;
import com.jalrenor.distribution.handler.utils.ValidationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.JdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RetentionAuditDao extends BaseDao {

    private static final String FIELD_BUNDLE_NAME = "bundle_name";
    private static final String FIELD_BUNDLE_VERSION = "bundle_version";
    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_CREATED = "created";
    private static final String FIELD_CREATED_BY = "created_by";

    /**
     * These sets are the sort columns and directions getAudit checks against. getAudit puts them
     * into the query text rather than binding them as parameters, so any new entry must be a real
     * column name or SQL direction keyword.
     */
    private static final Set<String> ALLOWED_ORDER_BY = Set.of(
            FIELD_BUNDLE_NAME,
            FIELD_BUNDLE_VERSION,
            FIELD_OPERATION,
            FIELD_CREATED,
            FIELD_CREATED_BY
    );

    private static final Set<String> ALLOWED_DIRECTION = Set.of(
            "asc",
            "desc"
    );

    @Autowired
    public RetentionAuditDao(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        super(bridgeToArtifactory);
    }

    public void writeAudit(@NonNull final BundleRetentionAuditEntity entity) throws SQLException {

        final QueryFactory queryFactory = getQueryFactory();
        final String query = queryFactory.insertIntoRetentionAudit();

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();
        // Argument order must match the placeholders of the factory's insert statement: name,
        // version, operation, created, created by. The operation is stored by enum name so that
        // reads can restore it with valueOf.
        jdbcHelper.executeUpdate(query,
                entity.getBundleName(),
                entity.getBundleVersion(),
                entity.getOperation().name(),
                entity.getCreated(),
                entity.getCreatedBy()
        );
    }

    @NonNull
    public List<BundleRetentionAuditEntity> getAudit(int offset, int limit,
                                                     @NonNull final String orderBy, @NonNull final String direction) throws SQLException {

        // Both checks run before the query text is built from orderBy and direction.
        ValidationUtils.validateArgumentValue("order_by", orderBy, ALLOWED_ORDER_BY);
        ValidationUtils.validateArgumentValue("direction", direction, ALLOWED_DIRECTION);

        final QueryFactory queryFactory = getQueryFactory();
        final String query = queryFactory.getFromRetentionAudit(offset, limit, orderBy, direction);

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();
        // Try-with-resources closes the result set once all rows are mapped, including when
        // mapping throws.
        try (final ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            return mapToBundleRetentionAuditEntity(resultSet);
        }
    }

    public int countTotal() throws SQLException {

        final JdbcHelper jdbcHelper = super.bridgeToArtifactory.getJdbcHelper();

        String query = "SELECT COUNT(*) FROM " + DistributionHandlerDbConstants.RETENTION_AUDIT_TABLE_NAME;
        try (final ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            // COUNT(*) yields exactly one row, so a single next() positions on it before the count
            // is read by column index 1.
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @NonNull
    private List<BundleRetentionAuditEntity> mapToBundleRetentionAuditEntity(@NonNull final ResultSet resultSet) throws SQLException {
        List<BundleRetentionAuditEntity> auditEntities = new ArrayList<>();
        while (resultSet.next()) {
            BundleRetentionAuditEntity audit = BundleRetentionAuditEntity.builder()
                    .bundleName(resultSet.getString(FIELD_BUNDLE_NAME))
                    .bundleVersion(resultSet.getString(FIELD_BUNDLE_VERSION))
                    .operation(RetentionAuditOperation.valueOf(resultSet.getString(FIELD_OPERATION)))
                    .created(resultSet.getLong(FIELD_CREATED))
                    .createdBy(resultSet.getString(FIELD_CREATED_BY))
                    .build();

            auditEntities.add(audit);
        }

        return auditEntities;
    }
}
