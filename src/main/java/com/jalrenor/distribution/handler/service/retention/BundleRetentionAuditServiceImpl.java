/*
 * Records retention operations on bundles and reads them back in pages through a DAO. Both methods
 * log any SQLException and rethrow it as an unchecked TargetBundleRetentionException. writeAudit
 * stamps each entry with the current user name from the authentication service and the current
 * time. getAuditPageModel makes two separate DAO calls, one for the requested slice of entries and
 * one for the total row count, and pairs the results in a page model.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleAuditPageModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;
import com.jalrenor.distribution.handler.model.retention.internal.BundleRetentionAuditEntity;
import com.jalrenor.distribution.handler.service.authentication.AuthenticationService;
import com.jalrenor.distribution.handler.storage.RetentionAuditDao;

import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link BundleRetentionAuditService} that works with {@link RetentionAuditDao} to interact with the data base.
 */
@Slf4j
@Component
public class BundleRetentionAuditServiceImpl implements BundleRetentionAuditService {

    private final RetentionAuditDao auditDao;
    private final AuthenticationService authenticationService;

    @Autowired
    public BundleRetentionAuditServiceImpl(@NonNull RetentionAuditDao auditDao, @NonNull AuthenticationService authenticationService) {
        this.auditDao = auditDao;
        this.authenticationService = authenticationService;
    }

    @Override
    public void writeAudit(@NonNull RetentionBundleV1IdentifierModel retentionBundleV1IdentifierModel, @NonNull RetentionAuditOperation operation) {
        try {
            // This may be null when no authentication is present, and it is passed to the builder
            // as is.
            String username = authenticationService.getLoggedInUser();
            // The created field is wall-clock epoch milliseconds taken when the entry is built.
            BundleRetentionAuditEntity auditEntity = BundleRetentionAuditEntity.builder()
                    .bundleName(retentionBundleV1IdentifierModel.getBundleName())
                    .bundleVersion(retentionBundleV1IdentifierModel.getBundleVersion())
                    .created(DateTime.now().getMillis())
                    .createdBy(username)
                    .operation(operation)
                    .build();
            auditDao.writeAudit(auditEntity);
        } catch (SQLException e) {
            log.error("Error while trying to write retention audit.", e);
            // Callers see only the unchecked retention exception, which carries the SQL message
            // and keeps the original as its cause.
            throw new TargetBundleRetentionException(e.getMessage(), e);
        }
    }

    @NonNull
    @Override
    public RetentionBundleAuditPageModel getAuditPageModel(int offset, int limit, @NonNull String orderBy, @NonNull String direction) {
        try {
            List<BundleRetentionAuditEntity> auditEntities = auditDao.getAudit(offset, limit, orderBy, direction);
            // The count takes no arguments, so it covers all audit rows whatever the offset and
            // limit; for example, offset=20 and limit=10 over 45 rows gives 10 entries with a
            // total of 45.
            int totalAuditRows = auditDao.countTotal();
            log.info("Target bundle retention audit queried %d entries of total %d (offset=%d, limit=%d, orderBy=%s, direction=%s)"
                    .formatted(auditEntities.size(), totalAuditRows, offset, limit, orderBy, direction));
            // The total is what a caller needs to compute how many pages exist, while the list
            // holds only the current slice.
            return new RetentionBundleAuditPageModel(totalAuditRows, auditEntities);
        } catch (SQLException e) {
            log.error("Error while trying to get retention audit.", e);
            throw new TargetBundleRetentionException(e.getMessage(), e);
        }
    }
}
