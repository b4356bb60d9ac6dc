/*
 * Describes one bundle for retention responses, either converted from a stored TargetBundleModelV1
 * or built directly from its five properties. Both constructors fill the same fields, and Lombok
 * generates read-only getters.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;
import com.jalrenor.distribution.handler.model.retention.internal.TargetBundleModelV1;

import java.beans.ConstructorProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode(callSuper = true)
public class RetentionBundleModel extends BaseModel {
    @NonNull private String bundleName;
    @NonNull private String bundleVersion;
    private long creationTime;
    private long distributionTime;
    private boolean keep;

    /**
     * Copies name, version and keep flag as they are, and turns both timestamps into millisecond
     * longs through getMillis(). Either timestamp being null here would throw before the object is
     * complete.
     */
    public RetentionBundleModel(@NonNull TargetBundleModelV1 daoModel) {
        this.bundleName = daoModel.name();
        this.bundleVersion = daoModel.version();
        this.creationTime = daoModel.dateCreated().getMillis();
        this.distributionTime = daoModel.dateDistributed().getMillis();
        this.keep = daoModel.keep();
    }

    /**
     * The annotation lists the parameter names in order, so Jackson can build the object from JSON
     * keys such as bundleName and keep.
     */
    @ConstructorProperties({"bundleName", "bundleVersion", "creationTime", "distributionTime", "keep"})
    public RetentionBundleModel(@NonNull String bundleName, @NonNull String bundleVersion,
                                long creationTime, long distributionTime, boolean keep) {
        this.bundleName = bundleName;
        this.bundleVersion = bundleVersion;
        this.creationTime = creationTime;
        this.distributionTime = distributionTime;
        this.keep = keep;
    }
}
