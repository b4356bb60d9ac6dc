package com.jalrenor.distribution.handler.utils.retention;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.BaseRetentionPropagationOperationModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.model.retention.RetentionPropagationOperation;

import jakarta.annotation.Nullable;

import java.util.Objects;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class PropagationUtils {
    /**
     * One mapper is shared by all calls. ObjectMapper is thread-safe once configured, and it is
     * never reconfigured here.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Retrieves a generic model instance from the given JSON.
     * @param json The JSON to extract the model from.
     * @return An instance of a model extending {@link BaseRetentionPropagationOperationModel} or null
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends BaseRetentionPropagationOperationModel> T fromJson(@NonNull String json) {
        try {
            // The JSON is parsed twice. The first pass reads the operation from the base model,
            // and the second reads the concrete class that operation names.
            RetentionPropagationOperation operation = extractOperation(json);
            // The cast is unchecked. A caller expecting another subtype gets a ClassCastException
            // at its own assignment, not inside this method.
            return operation == null ? null : (T) objectMapper.readValue(json, operation.modelClass);
        } catch (Exception e) {
            // Any failure ends as null plus a log line. The exception itself is not logged.
            log.error("Cannot deserialize target bundle retention propagation model. json=[%s]".formatted(json));
            return null;
        }
    }

    /**
     * Retrieves a JSON representation for the given model.
     */
    @NonNull
    public <T extends BaseRetentionPropagationOperationModel> String toJson(@NonNull T model) {
        try {
            return objectMapper.writeValueAsString(model);
        } catch (JsonProcessingException e) {
            throw new TargetBundleRetentionException(
                    "Cannot serialize model of type %s".formatted(model.getClass().getCanonicalName()), e);
        }
    }

    /**
     * Extract the operation from the given JSON.
     * @return The operation in the JSON, otherwise null.
     */
    @Nullable
    public RetentionPropagationOperation extractOperation(@NonNull String json) {
        try {
            BaseRetentionPropagationOperationModel baseRetentionPropagationOperationModel =
                    objectMapper.readValue(json, BaseRetentionPropagationOperationModel.class);
            return baseRetentionPropagationOperationModel.getOperation();
        } catch (Exception e) {
            // An unreadable JSON and an unknown operation are treated alike: both log and return
            // null.
            log.error("Unknown target bundle retention propagation operation. json=[%s]".formatted(json));
            return null;
        }
    }

    /**
     * Compare between two sets of scheduling toggling and scheduling cron pattern in order to decide if propagation
     * should run or not.
     * @param previousConfig The previous bundle retention configurations.
     * @param currentConfig The new bundle retention configurations of the operation.
     * @param previousToggling The previous bundle retention toggling.
     * @param currentToggling The new bundle retention toggling of the operation.
     * @return whether the propagation should run or not.
     */
    public boolean isSchedulingPropagationRequired(
            @NonNull BundleRetentionConfigModel previousConfig,
            @NonNull BundleRetentionConfigModel currentConfig,
            @NonNull BundleRetentionTogglingModel previousToggling,
            @NonNull BundleRetentionTogglingModel currentToggling) {
        // A pattern counts as running only when toggling is enabled and automatic is exactly TRUE.
        // A null automatic counts as off.
        String previousRunningPattern =
                (previousToggling.isEnable() && Boolean.TRUE.equals(previousConfig.getAutomatic()))
                        ? previousConfig.getCronPattern()
                        : null;
        String currentRunningPattern = (currentToggling.isEnable() && Boolean.TRUE.equals(currentConfig.getAutomatic()))
                ? currentConfig.getCronPattern()
                : null;

        // Propagation runs only when the effective schedule changes. Disabling toggling while
        // automatic is true turns the pattern into null and triggers it; editing the cron while
        // disabled does not.
        return !Objects.equals(previousRunningPattern, currentRunningPattern);
    }
}
