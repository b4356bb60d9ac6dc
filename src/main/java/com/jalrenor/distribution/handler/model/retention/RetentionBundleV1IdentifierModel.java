/*
 * Identifies a bundle by name and version alone and is used in keep requests and result lists.
 * Because callSuper is false, equality and hashing depend only on these two strings.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
@EqualsAndHashCode(callSuper = false)
public class RetentionBundleV1IdentifierModel extends BaseModel {
    @NonNull private String bundleName;
    @NonNull private String bundleVersion;

    @ConstructorProperties({"bundleName", "bundleVersion"})
    public RetentionBundleV1IdentifierModel(@NonNull String bundleName, @NonNull String bundleVersion) {
        this.bundleName = bundleName;
        this.bundleVersion = bundleVersion;
    }
}
