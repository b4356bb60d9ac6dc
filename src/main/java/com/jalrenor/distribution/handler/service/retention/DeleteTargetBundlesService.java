/*
 * Declares the two-step retention deletion contract. The first step reports which requested bundle
 * versions cannot be deleted and why. The second step deletes the given bundle versions.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.model.retention.RetentionBundleDeleteValidationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;

import java.util.List;

import lombok.NonNull;

public interface DeleteTargetBundlesService {

    @NonNull
    RetentionBundleDeleteValidationModel getDeleteValidationModel(@NonNull final List<RetentionBundleV1IdentifierModel> models);

    void deleteTargetBundles(@NonNull final List<RetentionBundleV1IdentifierModel> models);

}
