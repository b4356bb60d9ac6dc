/*
 * Reports how a keep or unkeep change went: an overall status, an error message, and two
 * identifier lists that go to BaseValidationModel. Callers get instances only through the three
 * static factories, and each factory fixes the status. Equality ignores the superclass state and
 * compares only status and message.
 */
package com.jalrenor.distribution.handler.model.retention;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@EqualsAndHashCode(callSuper = false)
@Getter
public class RetentionBundleModifyKeepResultModel extends BaseValidationModel {

    @NonNull private final KeepModificationStatus status;
    @NonNull private final String errorMessage;

    /**
     * Private, so the status always matches the factory that was called.
     */
    private RetentionBundleModifyKeepResultModel(@NonNull KeepModificationStatus status,
                                                 @NonNull List<RetentionBundleV1IdentifierModel> nonExistingBundles,
                                                 @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles,
                                                 @NonNull String errorMessage) {
        super(nonExistingBundles, encounteredErrorBundles);
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public static @NonNull RetentionBundleModifyKeepResultModel createSuccessful() {
        // Success carries two empty immutable lists and an empty message, so callers never need to
        // check these for null.
        return new RetentionBundleModifyKeepResultModel(KeepModificationStatus.SUCCESS, Collections.emptyList(), Collections.emptyList(), "");
    }

    public static @NonNull RetentionBundleModifyKeepResultModel createPartiallySuccessful(@NonNull List<RetentionBundleV1IdentifierModel> nonExistingBundles,
                                                                                          @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles,
                                                                                          @NonNull String errorMessage) {
        // The caller supplies the failed identifiers and message. For example, one missing bundle
        // out of three requested gives PARTIAL_SUCCESS with that one in nonExistingBundles.
        return new RetentionBundleModifyKeepResultModel(KeepModificationStatus.PARTIAL_SUCCESS, nonExistingBundles, encounteredErrorBundles, errorMessage);
    }

    public static @NonNull RetentionBundleModifyKeepResultModel createFailed(@NonNull List<RetentionBundleV1IdentifierModel> nonExistingBundles,
                                                                             @NonNull List<RetentionBundleV1IdentifierModel> encounteredErrorBundles,
                                                                             @NonNull String errorMessage) {
        // Same arguments as the partial case, with the status set to FAILURE.
        return new RetentionBundleModifyKeepResultModel(KeepModificationStatus.FAILURE, nonExistingBundles, encounteredErrorBundles, errorMessage);
    }

    public enum KeepModificationStatus {
        SUCCESS,
        PARTIAL_SUCCESS,
        FAILURE
    }
}
