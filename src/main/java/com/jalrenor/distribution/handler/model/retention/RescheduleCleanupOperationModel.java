/*
 * Propagation model fixed to RescheduleRetentionCleanupJob, so it can be built without arguments.
 */
package com.jalrenor.distribution.handler.model.retention;

public class RescheduleCleanupOperationModel extends BaseRetentionPropagationOperationModel {

    public RescheduleCleanupOperationModel() {
        super(RetentionPropagationOperation.RescheduleRetentionCleanupJob);
    }
}
