/*
 * A success flag and a message, set once through the all-arguments constructor and read through
 * getters. Equality ignores the superclass fields.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A node's answer to a propagated operation.
 */
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@Getter
public class RetentionPropagationResultModel extends BaseModel {
    private boolean success;
    private String message;
}
