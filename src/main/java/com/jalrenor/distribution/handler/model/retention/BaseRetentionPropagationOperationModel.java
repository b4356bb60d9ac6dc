/*
 * Immutable carrier of one retention propagation operation; Lombok's constructor rejects a null
 * operation, and equality compares only that operation.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@Getter
@RequiredArgsConstructor
public class BaseRetentionPropagationOperationModel extends BaseModel {
    @NonNull
    private final RetentionPropagationOperation operation;
}
