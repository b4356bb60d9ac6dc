/*
 * Holds a request that marks some bundle identifiers as kept and others as no longer kept, built
 * by Jackson through the annotated constructor. After construction neither list is null, and
 * Lombok's generated setters reject null replacements.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrenor.distribution.handler.model.BaseModel;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@EqualsAndHashCode(callSuper = false)
public class RetentionBundleKeepModel extends BaseModel {
    @NonNull private List<RetentionBundleV1IdentifierModel> keep;
    @NonNull private List<RetentionBundleV1IdentifierModel> unkeep;

    // Missing lists in the request are treated as empty
    @JsonCreator
    public RetentionBundleKeepModel(@Nullable @JsonProperty("keep") List<RetentionBundleV1IdentifierModel> keep,
                                    @Nullable @JsonProperty("unkeep") List<RetentionBundleV1IdentifierModel> unkeep) {
        // Each absent list becomes its own new ArrayList, so adding to one request's list never
        // affects another request.
        this.keep = Optional.ofNullable(keep).orElse(new ArrayList<>());
        this.unkeep = Optional.ofNullable(unkeep).orElse(new ArrayList<>());
    }
}
