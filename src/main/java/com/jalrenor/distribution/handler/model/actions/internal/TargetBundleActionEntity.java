/*
 * Mutable record of one action on a bundle version, built by Lombok's builder or all-args
 * constructor; Lombok @NonNull fields reject null there and in setters, while sourceServiceId and
 * storingRepo may be null.
 */
package com.jalrenor.distribution.handler.model.actions.internal;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;

@Data
@Builder
@AllArgsConstructor
public class TargetBundleActionEntity {
    private long actionId;
    @NonNull
    private String bundleName;
    @NonNull
    private String bundleVersion;
    @NonNull
    private String bundleSignatureChecksum;
    @Nullable
    private String sourceServiceId;
    @NonNull
    private TargetBundleAction action;
    /**
     * The created and modified times are primitive longs, so a builder that omits them leaves 0
     * rather than null.
     */
    private long created;
    @NonNull
    private String createdBy;
    private long modified;
    @NonNull
    private String modifiedBy;
    @Nullable
    private String storingRepo;

}
