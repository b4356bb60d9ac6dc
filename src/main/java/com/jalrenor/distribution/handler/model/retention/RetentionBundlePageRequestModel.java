/*
 * Holds the filter for a page of retention bundles: whether kept bundles are included and which
 * retention report type applies.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalrenor.distribution.handler.model.BaseModel;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode(callSuper = false)
public class RetentionBundlePageRequestModel extends BaseModel {
    /**
     * Read from the JSON key include_keep. Lombok checks the constructor argument, so a null value
     * throws NullPointerException.
     */
    @JsonProperty("include_keep") @NonNull private Boolean includeKeep;
    @JsonProperty("type") @NonNull private RetentionReportType type;

    @ConstructorProperties({"includeKeep", "type"})
    public RetentionBundlePageRequestModel(@NonNull Boolean includeKeep, @NonNull RetentionReportType type) {
        this.includeKeep = includeKeep;
        this.type = type;
    }
}
