/*
 * Stores and serves target bundle actions through TargetBundleActionsDao, converting between the
 * internal entity and the API models. getTargetBundles reads a bounded list and maps each entity
 * to a TargetBundleActionModel. writeTargetBundleAction builds a new entity from an id supplied by
 * the bridge and the current time. acknowledgeTargetBundleActions deletes the given ids. Every
 * method logs a SQLException and rethrows it wrapped, keeping the original as the cause.
 */
package com.jalrenor.distribution.handler.service.actions;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleActionsException;
import com.jalrenor.distribution.handler.acl.model.actions.TargetBundleActionsBaseModel;
import com.jalrenor.distribution.handler.model.actions.internal.TargetBundleActionEntity;
import com.jalrenor.distribution.handler.storage.TargetBundleActionsDao;
import com.jalrenor.distribution.handler.utils.TimeUtils;

import java.sql.SQLException;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionAcknowledgeRequestModel;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionModel;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionsPageModel;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TargetBundleActionsServiceImpl implements TargetBundleActionsService {

    private final TargetBundleActionsDao targetBundleActionsDao;
    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;

    @Autowired
    public TargetBundleActionsServiceImpl(@NonNull TargetBundleActionsDao targetBundleActionsDao,
                                          @NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        this.targetBundleActionsDao = targetBundleActionsDao;
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @Override
    @NonNull
    public TargetBundleActionsPageModel getTargetBundles(@NonNull TargetBundleAction action,
                                                         @NonNull String sourceServiceId,
                                                         int limit) {
        try {
            // The DAO applies the action type, source service and limit; an empty result still
            // yields a page, with an empty list.
            List<TargetBundleActionEntity> entries = targetBundleActionsDao.findTargetBundleActions(action, sourceServiceId, limit);
            // The message is built with String.formatted before it reaches the logger, so it is
            // formatted even when info logging is off.
            log.info("Target bundle actions of type %s and sourceServiceId=%s queried %d entries (limit=%d)"
                    .formatted(action, sourceServiceId, entries.size(), limit));
            return new TargetBundleActionsPageModel(
                    entries.stream().map(TargetBundleActionsServiceImpl::convertToTargetBundleActionModel).toList()
            );
        } catch (SQLException e) {
            log.error("Error while trying to get target bundle actions records.", e);
            // TargetBundleActionsException must be unchecked, since none of these methods declare
            // it, so callers are not forced to handle it.
            throw new TargetBundleActionsException(e.getMessage(), e);
        }
    }

    /**
     * Timestamps are stored as epoch millis and rendered as text by TimeUtils; storingRepo, which
     * writeTargetBundleAction sets on the entity, is not copied into the API model.
     */
    public static TargetBundleActionModel convertToTargetBundleActionModel(@NonNull TargetBundleActionEntity entity) {
        return TargetBundleActionModel.builder()
                .action(entity.getAction())
                .actionId(entity.getActionId())
                .bundleName(entity.getBundleName())
                .bundleVersion(entity.getBundleVersion())
                .bundleSignatureChecksum(entity.getBundleSignatureChecksum())
                .sourceServiceId(entity.getSourceServiceId())
                .created(TimeUtils.formatToStandardTimeFormat(entity.getCreated()))
                .createdBy(entity.getCreatedBy())
                .modified(TimeUtils.formatToStandardTimeFormat(entity.getModified()))
                .modifiedBy(entity.getModifiedBy())
                .build();
    }

    @Override
    public void writeTargetBundleAction(@NonNull TargetBundleActionsBaseModel baseModel) {
        try {
            log.info("Writing target bundle action for release bundle {}/{}.", baseModel.getBundleName(), baseModel.getBundleVersion());
            // The action id is taken from the bridge before the insert, so the entity is complete
            // when it is handed to the DAO.
            long actionID = bridgeToArtifactory.getNextDatabaseId();
            // A new action starts out unmodified: created and modified share this timestamp, and
            // modifiedBy repeats createdBy.
            long created = DateTime.now().getMillis();
            TargetBundleActionEntity entity = TargetBundleActionEntity.builder()
                    .actionId(actionID)
                    .bundleName(baseModel.getBundleName())
                    .bundleVersion(baseModel.getBundleVersion())
                    .bundleSignatureChecksum(baseModel.getBundleSignatureChecksum())
                    .sourceServiceId(baseModel.getSourceServiceId())
                    .action(baseModel.getAction())
                    .created(created)
                    .createdBy(baseModel.getCreatedBy())
                    .modified(created)
                    .modifiedBy(baseModel.getCreatedBy())
                    .storingRepo(baseModel.getStoringRepo())
                    .build();
            targetBundleActionsDao.writeTargetBundleAction(entity);
        } catch (SQLException e) {
            log.error("Error while trying to write target bundle action for release bundle {}/{}.", baseModel.getBundleName(), baseModel.getBundleVersion(), e);
            throw new TargetBundleActionsException(e.getMessage(), e);
        }
    }

    @Override
    public void acknowledgeTargetBundleActions(@NonNull TargetBundleActionAcknowledgeRequestModel requestModel) {
        try {
            log.info("Acknowledging target bundle actions with %d ids".formatted(requestModel.getActionsIds().size()));
            // Acknowledging is deletion, so acknowledged ids leave storage; actions never
            // acknowledged are instead removed by the cleanup service's time-based delete once
            // they are old enough.
            targetBundleActionsDao.deleteTargetBundleActionsById(requestModel.getActionsIds());
        } catch (SQLException e) {
            log.error("Error while trying to delete target bundle actions records.", e);
            throw new TargetBundleActionsException(e.getMessage(), e);
        }
    }

}
