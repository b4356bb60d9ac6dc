package com.jalrenor.distribution.handler.utils.retention;

import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.quartz.CronExpression;

@UtilityClass
public class BundleRetentionConfigUtils {
    /**
     * Merges the new {@link BundleRetentionConfigModel} into the old one. Returns the merged model, or empty if
     * nothing changed.
     */
    @NonNull
    public Optional<BundleRetentionConfigModel> merge(
            @NonNull BundleRetentionConfigModel oldModel, @NonNull BundleRetentionConfigModel newModel) {
        // Holds one flag per field. The model counts as changed if any field reported true.
        Set<Boolean> changedSet = new HashSet<>();
        // Every field is decided even after a change is found, because each result is needed to
        // build the merged model.
        Boolean automatic = decideFinalValue(oldModel.getAutomatic(), newModel.getAutomatic(), changedSet::add);
        Integer maxDaysToKeep = decideFinalValue(oldModel.getMaxDaysToKeep(), newModel.getMaxDaysToKeep(), changedSet::add);
        Integer numOfVersionsToKeepPerReleaseBundle = decideFinalValue(oldModel.getNumOfVersionsToKeepPerReleaseBundle(), newModel.getNumOfVersionsToKeepPerReleaseBundle(), changedSet::add);
        String cronPattern = decideFinalValue(oldModel.getCronPattern(), newModel.getCronPattern(), changedSet::add);
        Integer maxDeletionsPerBackgroundRun = decideFinalValue(oldModel.getMaxDeletionsPerBackgroundRun(), newModel.getMaxDeletionsPerBackgroundRun(), changedSet::add);

        // Constructor order differs from the order above: numOfVersionsToKeepPerReleaseBundle
        // comes before maxDaysToKeep.
        return changedSet.contains(true)
                ? Optional.of(new BundleRetentionConfigModel(automatic, numOfVersionsToKeepPerReleaseBundle, maxDaysToKeep, cronPattern, maxDeletionsPerBackgroundRun))
                : Optional.empty();
    }

    /**
     * Decides whether to return the given old value or the new value based on these conditions:
     * <ul>
     *     <li>If the new value is null then return the old value</li>
     *     <li>If the new value equals to the old value then return the old one</li>
     *     <li>Return the new value</li>
     * </ul>
     * In addition, this method calls the onChangeStatus callback with the result of the comparison between the old
     * and the current values. The purpose of that is to enable the user of this method to know if there were any
     * meaningful changes to the resulted value or no. (e.g., checking if the current config was changed or not)
     * @param oldValue The old value
     * @param newValue The new value
     * @param onChangeStatus Callback that will be called with the status of changing or not after deciding the final
     *                       value
     * @return Old or new value based on the conditions.
     */
    @NonNull
    public <T> T decideFinalValue(@NonNull T oldValue, @Nullable T newValue, @NonNull Consumer<Boolean> onChangeStatus) {
        // A null new value means the field was not supplied, so the old value is kept.
        T result = (newValue == null || newValue.equals(oldValue)) ? oldValue : newValue;
        // Reference comparison is enough here. An equal new value was already replaced by
        // oldValue, so this is true only for a real change.
        onChangeStatus.accept(result != oldValue);

        return result;
    }

    /**
     * Validates that the given value of the property is valid. The property should be something > 0!
     */
    public void validatePositiveValue(@NonNull String parameterName, int value) {
        // Zero is rejected as well as negative values.
        if (value <= 0) {
            throw new TargetBundleRetentionException("Invalid configuration for " + parameterName + ": " + value);
        }
    }

    /**
     * Validates a cron expression.
     */
    public void validateCronExpression(@NonNull String cronExpression) {
        // This checks Quartz syntax, which begins with a seconds field, so a five-field Unix cron
        // string is rejected.
        if (!CronExpression.isValidExpression(cronExpression)) {
            throw new TargetBundleRetentionException("Invalid configuration for cron_pattern: " + cronExpression);
        }
    }
}
