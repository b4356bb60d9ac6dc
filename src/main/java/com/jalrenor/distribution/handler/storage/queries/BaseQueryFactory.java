/*
 * Builds SQL strings for retention queries on artifact_bundles, for the retention audit table and
 * for tb_actions. Queries on artifact_bundles are limited to completed TARGET bundles. Two public
 * helpers add optional fragments: one adds a case-insensitive name-or-version LIKE that needs two
 * extra parameters, and the other excludes kept bundles unless includeKeep is true. Paging is
 * added as a trailing OFFSET and then LIMIT, and only for values from 1 to Integer.MAX_VALUE - 1.
 * The order of the ? placeholders differs between related select and count methods.
 */
package com.jalrenor.distribution.handler.storage.queries;

import lombok.NonNull;

/**
 * Implements the methods in {@link QueryFactory}.<br>
 * <br>
 * Classes which extend this one can override specific methods in case the specific DBMS in use requires different query.
 */
public class BaseQueryFactory implements QueryFactory {

    /**
     * Parameters are action, then source_service_id. Any LIMIT from
     * getTargetBundleActionsByServiceIdAndAction is appended after the ORDER BY.
     */
    public static final String GET_TARGET_BUNDLE_ACTIONS_BY_SERVICE_ID_AND_ACTION_QUERY =
            "SELECT * FROM tb_actions WHERE action = ? AND source_service_id = ? " +
            "ORDER BY created";

    /**
     * The leading and trailing spaces let this sit directly between SELECT and FROM without extra
     * padding.
     */
    protected static final String ALL_RELEVANT_COLUMNS =
            " id, name, version, date_created, date_distributed, type, storing_repo, keep ";

    protected static final String SELECT_OLDER_THAN_DAYS = "SELECT " + ALL_RELEVANT_COLUMNS +
            "FROM artifact_bundles WHERE type = 'TARGET' AND status = 'COMPLETE' AND date_distributed < ? ";

    @Override
    @NonNull
    public String selectNamesWithMoreThanVersions(int maxVersions) {
        // maxVersions is concatenated as text, not bound. With maxVersions 3 the query ends in
        // HAVING COUNT(*) > 3 and takes no parameters.
        return "SELECT name, count(*) as NUM FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' AND type = 'TARGET' " +
                "GROUP BY name " +
                "HAVING COUNT(*) > " + maxVersions;
    }

    @Override
    @NonNull
    public String selectVersionsToKeepByBundleName(boolean includeKeep) {
        // Parameters are the bundle name, then the row count. This LIMIT ? is literal rather than
        // built by getQueryWithLimit, so the caller always binds it.
        return "SELECT " + ALL_RELEVANT_COLUMNS +
                "FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' AND name = ? AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "ORDER BY date_distributed DESC " +
                "LIMIT ? ";
    }

    @Override
    @NonNull
    public String selectTargetBundlesOlderThanDays(int limit, int offset, @NonNull String orderBy,
                                                   @NonNull String direction, boolean shouldAddPattern, boolean includeKeep) {
        // Bind order is the date_distributed cutoff, then the two pattern values if
        // shouldAddPattern is true. orderBy and direction are inserted verbatim. With limit 10 and
        // offset 20 the query ends in ORDER BY x DESC OFFSET 20 LIMIT 10.
        String query = SELECT_OLDER_THAN_DAYS + getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) + "ORDER BY " + orderBy + " " + direction;
        return getQueryWithOffsetAndLimit(query, limit, offset);
    }

    @Override
    @NonNull
    public String selectAllTargetBundlesWithMoreThanVersionsSortedBy(@NonNull String orderBy, @NonNull String direction,
                                                                     boolean shouldAddPattern, boolean includeKeep) {
        // The keep filter appears in both the outer query and the subquery. With includeKeep
        // false, kept versions neither count toward the HAVING threshold nor appear in the
        // results. Bind the version threshold first, then the two pattern values.
        return "SELECT " + ALL_RELEVANT_COLUMNS + "FROM artifact_bundles " +
                "WHERE type = 'TARGET' AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "AND name IN (" +
                "SELECT name FROM artifact_bundles " +
                "WHERE type = 'TARGET' AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) " +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "ORDER BY " + orderBy + " " + direction;
    }

    @Override
    @NonNull
    public String selectTargetBundleForDeletion() {
        return "SELECT " + ALL_RELEVANT_COLUMNS +
                "FROM artifact_bundles " +
                "WHERE name = ? AND version = ? AND type = 'TARGET' AND status = 'COMPLETE' ";
    }

    @Override
    @NonNull
    public String countTargetBundlesOlderThanDays(boolean shouldAddPattern, boolean includeKeep) {
        // The pattern values come before the cutoff date here, which is the reverse of
        // selectTargetBundlesOlderThanDays, so the count and the select need different bind
        // orders.
        return "SELECT COUNT(*) FROM artifact_bundles " +
                "WHERE type = 'TARGET' AND status = 'COMPLETE' " + getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "AND date_distributed < ? ";
    }

    @Override
    @NonNull
    public String countAllTargetBundlesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep) {
        // The pattern placeholders come before the subquery threshold, which is the reverse of
        // selectAllTargetBundlesWithMoreThanVersionsSortedBy. Bind the two pattern values, then
        // the version count.
        return "SELECT COUNT(*) FROM artifact_bundles " +
                "WHERE type = 'TARGET' AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "AND name IN (" +
                "SELECT name FROM artifact_bundles " +
                "WHERE type = 'TARGET' AND status = 'COMPLETE' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) ";
    }

    @Override
    @NonNull
    public String countNamesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep) {
        // The inner query groups by name and keeps the names above the bound threshold, and the
        // outer COUNT(*) counts those groups. The derived table gets the alias num. Pattern values
        // are bound before the threshold.
        return "SELECT COUNT(*) from (" +
                "SELECT COUNT(*) FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) as num";
    }

    @Override
    @NonNull
    public String insertIntoRetentionAudit() {
        return "INSERT INTO tb_retention_audit(bundle_name, bundle_version, operation, created, created_by) " +
                "VALUES (?, ?, ?, ?, ?)";
    }

    @Override
    @NonNull
    public String getFromRetentionAudit(int offset, int limit, @NonNull String orderBy, @NonNull String direction) {
        // orderBy and direction are spliced in as text. With offset 0 and limit 50, only LIMIT 50
        // is appended.
        String query = "SELECT * FROM tb_retention_audit " +
                "ORDER BY " + orderBy + " " + direction;
        return getQueryWithOffsetAndLimit(query, limit, offset);
    }

    @Override
    @NonNull
    public String countTargetBundleWithNameAndVersion() {
        return "SELECT COUNT(*) FROM artifact_bundles " +
               "WHERE name = ? AND version = ? AND type = 'TARGET' AND status = 'COMPLETE'";
    }

    @NonNull
    public String getNamePatternPartIfSpecified(boolean shouldAddPattern) {
        // Adds two placeholders, the name pattern and then the version pattern. Both sides are
        // lower-cased, so matching ignores case.
        return shouldAddPattern ? " AND ( LOWER(name) LIKE LOWER(?) OR LOWER(version) LIKE LOWER(?) ) " : "";
    }

    @NonNull
    public String getKeepParameterFilteringSQLIfNeeded(boolean includeKeep) {
        // A NULL keep counts as not kept, so rows where keep was never set are still included.
        // With includeKeep true, no filter is added.
        return includeKeep ? "" : " AND (keep = 0 OR keep IS NULL) ";
    }

    @NonNull
    private String getQueryWithOffsetAndLimit(@NonNull String query, int limit, int offset) {
        // The offset is applied first, so when both apply the query ends in OFFSET 20 LIMIT 10.
        // Either clause is skipped on its own when its value is out of range.
        query = getQueryWithOffset(query, offset);
        query = getQueryWithLimit(query, limit);

        return query;
    }

    @NonNull
    private String getQueryWithOffset(@NonNull String query, int offset) {
        // Zero, negative values and Integer.MAX_VALUE add no OFFSET. For example, offset 0 leaves
        // the query unchanged.
        if (offset > 0 && offset < Integer.MAX_VALUE) {
            query += " OFFSET " + offset;
        }
        return query;
    }

    @NonNull
    private String getQueryWithLimit(@NonNull String query, int limit) {
        // The same range rule applies: a limit of 0 or Integer.MAX_VALUE adds nothing and returns
        // every row.
        if (limit > 0 && limit < Integer.MAX_VALUE) {
            query += " LIMIT " + limit;
        }
        return query;
    }

    @Override
    @NonNull
    public String getTargetBundleActionsByServiceIdAndAction(int limit) {
        // Only a limit is applied, never an offset. A limit of 0 returns the query without a
        // LIMIT.
        return getQueryWithLimit(GET_TARGET_BUNDLE_ACTIONS_BY_SERVICE_ID_AND_ACTION_QUERY, limit);
    }

    @Override
    @NonNull
    public String insertIntoTargetBundleActions() {
        // Eleven placeholders are bound in the listed column order, ending with
        // storing_repository.
        return "INSERT INTO tb_actions(action_id, bundle_name, bundle_version, bundle_signature_checksum, source_service_id," +
               "action, created, created_by, modified, modified_by,storing_repository) " +
               "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    @NonNull
    public String deleteTargetBundleActionsById() {
        // The # is not a JDBC placeholder, so it has to be replaced with the list of IDs before
        // the statement can run.
        return "DELETE FROM tb_actions WHERE action_id IN (#)";
    }

    @Override
    @NonNull
    public String deleteTargetBundleActionsByTime() {
        // Takes one parameter, the created cutoff. Rows created strictly before it are deleted.
        return "DELETE FROM tb_actions WHERE created < ?";
    }
}
