package com.jalrenor.distribution.handler.storage.queries;

import lombok.NonNull;

/**
 * Supplies the SQL text for the artifact_bundles, tb_retention_audit and tb_actions tables.
 * Implementations differ per DBMS, but the placeholder order of each statement is part of the
 * contract, and callers bind by position. The pattern filter always uses two placeholders, one for
 * name and one for version, and its position relative to the date or threshold placeholder differs
 * between methods. Sort columns and directions are spliced in as text and are never bound.
 */
public interface QueryFactory {

    /**
     * @param maxVersions the max number of versions a bundle can have. Bundles with more versions are included in the result.
     * @return a list of bundle names with the number of versions each has. Bundles with maxVersions versions or less are not included.
     */
    @NonNull
    String selectNamesWithMoreThanVersions(int maxVersions);

    /**
     * Return all bundles which have specific name sorted by date of distribute descending (Whether keep should be considered)
     * Must include a parameter for limit
     *
     * @param includeKeep if false, all bundles with keep = true are excluded
     */
    @NonNull
    String selectVersionsToKeepByBundleName(boolean includeKeep);

    /**
     * Finds target bundles distributed before a given date, sorted by requested field.
     *
     * @param limit applied only when positive
     * @param offset applied only when positive
     * @param orderBy the DB column name to sort by
     * @param direction either ASC or DESC
     * @param shouldAddPattern if a pattern should be added to the query
     * @param includeKeep if false, all bundles with keep = true are excluded
     */
    @NonNull
    String selectTargetBundlesOlderThanDays(int limit, int offset, @NonNull String orderBy,
                                            @NonNull String direction, boolean shouldAddPattern, boolean includeKeep);

    /**
     * Selects all the bundles with more than X versions.
     * Checks only for type TARGET!
     * For example, with X = 2:
     * [BundleA: V1, V2, V3]
     * [BundleB: V1, V2]
     *
     * @param shouldAddPattern if a pattern should be added to the query
     * @param includeKeep if false, all bundles with keep = true are excluded
     * @return BundleA_V1, BundleA_V2, BundleA_V3, ...
     */
    @NonNull
    String selectAllTargetBundlesWithMoreThanVersionsSortedBy(@NonNull String orderBy, @NonNull String direction,
                                                              boolean shouldAddPattern, boolean includeKeep);

    /**
     * Select a single ready target bundle from table artifact_bundles using bundle name and bundle version
     * @return Single target bundle artifact bundle
     */
    @NonNull
    String selectTargetBundleForDeletion();

    /**
     * Count all the target bundles distributed before the requested date
     *
     * @param shouldAddPattern if a pattern should be added to the query
     * @param includeKeep if false, all bundles with keep = true are excluded
     */
    @NonNull
    String countTargetBundlesOlderThanDays(boolean shouldAddPattern, boolean includeKeep);

    /**
     * Count all the target bundles with more than X versions.
     *
     * @param shouldAddPattern if a pattern should be added to the query
     * @param includeKeep if false, all bundles with keep = true are excluded
     */
    @NonNull
    String countAllTargetBundlesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep);

    /**
     * Count all the target bundle names which have more than the given number of versions
     *
     * @param shouldAddPattern if a pattern should be added to the query
     * @param includeKeep if false, all bundles with keep = true are excluded
     */
    @NonNull
    String countNamesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep);

    /**
     * Insert a record into retention audit table.
     * Must be in the following field order:
     * 1. Bundle name
     * 2. Bundle Version
     * 3. Operation
     * 4. Creation date
     * 5. Created By
     */
    @NonNull
    String insertIntoRetentionAudit();

    /**
     * Return all the records from audit table order by requested field, applying the given offset and limit.
     */
    @NonNull
    String getFromRetentionAudit(int offset, int limit, @NonNull String orderBy, @NonNull String direction);

    /**
     * Counts all target bundle with given name and version
     * @return the number of target bundles with name and version
     */
    @NonNull
    String countTargetBundleWithNameAndVersion();

    /**
     * Get all actions by source_service_id and action status
     * @param limit Limit results in case value is > 0
     */
    @NonNull
    String getTargetBundleActionsByServiceIdAndAction(int limit);

    /**
     * Insert a record into TargetBundleActions table.
     * Must be in the following field order:
     * 1. Action ID
     * 2. Bundle Name
     * 3. Bundle Version
     * 4. Signature Checksum
     * 5. Source Service Id
     * 6. Action
     * 7. Created
     * 8. Created By
     * 9. Modified
     * 10. Modified By
     * 11. Storing Repository
     */
    @NonNull
    String insertIntoTargetBundleActions();

    /**
     * Delete actions by array of actions id.
     * Must be in the following field order:
     * 1. Array<String> Action IDs
     */
     String deleteTargetBundleActionsById();

    /**
     * Delete actions by created time from target bundle actions table.
     * 1. Created (epoch)
     */
     String deleteTargetBundleActionsByTime();
}
