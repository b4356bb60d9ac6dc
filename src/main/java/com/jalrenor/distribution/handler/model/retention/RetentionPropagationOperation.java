/*
 * Lists the retention propagation operations, each tied to the model class that describes its
 * data. The modelClass field is public, so callers can read that class from a constant.
 */
package com.jalrenor.distribution.handler.model.retention;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum RetentionPropagationOperation {
    RescheduleRetentionCleanupJob(RescheduleCleanupOperationModel.class);

    /**
     * Any class given here must extend BaseRetentionPropagationOperationModel.
     */
    public final @NonNull Class<? extends BaseRetentionPropagationOperationModel> modelClass;

    RetentionPropagationOperation(@NonNull Class<? extends BaseRetentionPropagationOperationModel> modelClass) {
        this.modelClass = modelClass;
    }
}
