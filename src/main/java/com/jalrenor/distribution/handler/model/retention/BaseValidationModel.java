/*
 * Holds the result of checking a batch of bundles: those that were not found and those whose
 * lookup hit an error. The result becomes a success flag and an HTTP status. Both public methods
 * consult allBundlesAreValid, which subclasses override to add their own failure lists.
 */
package com.jalrenor.distribution.handler.model.retention;

import com.jalrenor.distribution.handler.model.BaseModel;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import org.eclipse.jetty.http.HttpStatus;

@EqualsAndHashCode(callSuper = false)
@Getter
public abstract class BaseValidationModel extends BaseModel {
    @NonNull
    private final List<RetentionBundleV1IdentifierModel> notExistingBundles;
    @NonNull
    private final List<RetentionBundleV1IdentifierModel> encounteredErrorBundles;

    protected BaseValidationModel(@NonNull List<RetentionBundleV1IdentifierModel> notExistingBundles, @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles) {
        this.notExistingBundles = notExistingBundles;
        this.encounteredErrorBundles = encounteredErrorBundles;
    }

    public boolean validationSucceeded() {
        return allBundlesAreValid() && succeededSQLSearchingForAllBundles();
    }

    // 500 on search errors, 400 on invalid bundles, 202 otherwise
    public int httpStatus() {
        // Search errors are checked first, so a batch with both missing and failed bundles yields
        // 500 rather than 400.
        if (!succeededSQLSearchingForAllBundles()) {
            return HttpStatus.INTERNAL_SERVER_ERROR_500;
        }
        if (!allBundlesAreValid()) {
            return HttpStatus.BAD_REQUEST_400;
        }
        return HttpStatus.ACCEPTED_202;
    }

    protected boolean allBundlesAreExisting() {
        return notExistingBundles.isEmpty();
    }

    protected boolean succeededSQLSearchingForAllBundles() {
        return encounteredErrorBundles.isEmpty();
    }

    /**
     * Hook for subclasses; at this level, validity means only that no bundle is missing.
     */
    protected boolean allBundlesAreValid() {
        return allBundlesAreExisting();
    }
}
