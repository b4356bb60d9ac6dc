package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.BaseRetentionPropagationOperationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleDeleteValidationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleKeepModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleModifyKeepResultModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundlePageRequestModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundlePageResponseModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;
import com.jalrenor.distribution.handler.model.retention.RetentionPropagationResultModel;
import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;

import java.util.List;

import lombok.NonNull;

/**
 * Handles all the business logic related to the bundle retention feature.
 * it defines the methods required for managing SDV/bundle retention.
 */
public interface BundleRetentionService {

    /**
     * Run a background cleanup job for the bundle retention feature.
     */
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = BundleFeatureToggle.TurnedOffBehaviour.VOID)
    void runBackgroundRetention();

    /**
     * Retrieves a paginated report of bundles based on the given parameters.
     *
     * @param requestModel specifying the retention report type (MAX_DAYS_TO_KEEP or MAX_VERSIONS_PER_RELEASE_BUNDLE).
     * @param pattern      the name pattern to filter bundles.
     * @param offset       the offset for pagination.
     * @param limit        the maximum number of results to be returned.
     * @param orderBy      the field to order the results by.
     * @param direction    the direction of ordering ("asc" or "desc").
     * @return a @link RetentionBundlePageResponseModel containing the list of retention bundles and total count.
     */
    @NonNull
    RetentionBundlePageResponseModel getRetentionReport(
            @NonNull RetentionBundlePageRequestModel requestModel,
            @NonNull String pattern,
            int offset,
            int limit,
            @NonNull String orderBy,
            @NonNull String direction);

    /**
     * Modifies the 'keep' status of bundles based on the provided model. This method handles both setting and removing the 'keep' status of specified bundles.
     *
     * @param model the @link RetentionBundleKeepModel containing the lists of bundles to be marked as 'keep' or to have the 'keep' status removed.
     * @return a @link RetentionBundleModifyKeepResultModel representing the result of the operation, including details of any bundles that could not be updated.
     */
    @NonNull
    RetentionBundleModifyKeepResultModel modifyKeep(@NonNull final RetentionBundleKeepModel model);

    /**
     * Deletes the specified versions of bundles. This method validates the provided models before performing the deletion.
     *
     * @param models the list of @link RetentionBundleV1IdentifierModel representing the bundles to be deleted.
     * @return a @link RetentionBundleDeleteValidationModel containing the validation results, indicating whether the operation succeeded or failed.
     */
    @NonNull
    RetentionBundleDeleteValidationModel deleteVersions(@NonNull final List<RetentionBundleV1IdentifierModel> models);

    /**
     * Handles the propagated operation based on the provided propagation operation model.
     *
     * @param propagationOperationModel the model containing the details of the operation to be propagated.
     * @return a @link RetentionPropagationResultModel indicating the result of the operation.
     */
    @NonNull
    RetentionPropagationResultModel handlePropagatedOperation(@NonNull BaseRetentionPropagationOperationModel propagationOperationModel);

    /**
     * Validates the provided list of bundle models to ensure that the deletion operation conforms to the established rules and conditions.
     *
     * @param models the list of bundle models to be validated.
     * @return the result of the validation, including details about any constraints that were not met.
     */
    @NonNull
    RetentionBundleDeleteValidationModel validate(@NonNull final List<RetentionBundleV1IdentifierModel> models);
}
