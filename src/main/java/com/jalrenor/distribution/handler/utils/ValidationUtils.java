/*
 * Static checks on retention and argument input: keep/unkeep overlap is logged per clash and
 * reported as a boolean, while argument and range checks throw IllegalArgumentException.
 */
package com.jalrenor.distribution.handler.utils;

import com.jalrenor.distribution.handler.model.retention.RetentionBundleKeepModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;

import java.util.Set;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class ValidationUtils {
    public boolean containsDuplications(@NonNull final RetentionBundleKeepModel model) {
        // Copying keep into a set makes each unkeep lookup constant time, and Set.copyOf rejects
        // null elements.
        Set<RetentionBundleV1IdentifierModel> keepSet = Set.copyOf(model.getKeep());

        // An unkeep entry repeated twice and also kept appears twice here, so it is logged twice.
        var duplicated = model.getUnkeep().stream().filter(keepSet::contains).toList();
        duplicated.forEach(bundleId -> log.error(
                "Keep forever cannot include save bundle version in both lists. name=\"{}\" version=\"{}\"",
                bundleId.getBundleName(),
                bundleId.getBundleVersion()));

        return !duplicated.isEmpty();
    }

    /**
     * @throws IllegalArgumentException in case argValue is not included in allowedSet
     */
    public void validateArgumentValue(@NonNull String argName, @NonNull String argValue, @NonNull Set<String> allowedSet) {
        // Only the value is lowercased, so allowedSet must hold lowercase entries; "ASC" passes
        // against {asc}.
        if (!allowedSet.contains(argValue.toLowerCase())) {
            throw new IllegalArgumentException(getInvalidArgumentErrorMessage(argName, allowedSet));
        }
    }

    /**
     * @throws IllegalArgumentException in case the given value is negative
     */
    public void validateNonNegative(int value, @NonNull String errorMsg) {
        if (value < 0) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    @NonNull
    private String getInvalidArgumentErrorMessage(@NonNull String argName, @NonNull Set<String> validValues) {
        // Values join in set iteration order, such as "Invalid sort value. Only [asc|desc] are
        // supported".
        return "Invalid " + argName + " value. Only ["
                + String.join("|", validValues)
                + "] are supported";
    }
}
