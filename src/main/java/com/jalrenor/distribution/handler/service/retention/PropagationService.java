/*
 * Sends a retention operation model, of any subtype of the base model, on to neighbouring nodes.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.BaseRetentionPropagationOperationModel;

import lombok.NonNull;

public interface PropagationService {
    <M extends BaseRetentionPropagationOperationModel> void propagateOperation(@NonNull final M model);
}
