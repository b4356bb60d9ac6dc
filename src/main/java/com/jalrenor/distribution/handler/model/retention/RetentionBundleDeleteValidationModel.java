/*
 * Validation result for deleting bundles; it adds a list of bundles still marked keep to the
 * base's lists of missing and failed bundles.
 */
package com.jalrenor.distribution.handler.model.retention;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@EqualsAndHashCode(callSuper = false)
@Getter
public class RetentionBundleDeleteValidationModel extends BaseValidationModel {
    @NonNull
    private final List<RetentionBundleV1IdentifierModel> markedAsKeepBundles;

    /**
     * The argument order differs from the base: bundles marked keep come between the missing and
     * the failed ones.
     */
    public RetentionBundleDeleteValidationModel(@NonNull List<RetentionBundleV1IdentifierModel> notExistingBundles, @NonNull List<RetentionBundleV1IdentifierModel> markedAsKeepBundles, @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles) {
        super(notExistingBundles, encounteredErrorBundles);
        this.markedAsKeepBundles = markedAsKeepBundles;
    }

    /**
     * Deletion is valid only when every bundle exists and none is marked keep; a kept bundle gives
     * 400 unless a search error already gives 500.
     */
    @Override
    protected boolean allBundlesAreValid() {
        return allBundlesAreExisting() && allBundlesMarkedAsUnkeep();
    }

    private boolean allBundlesMarkedAsUnkeep() {
        return markedAsKeepBundles.isEmpty();
    }
}
