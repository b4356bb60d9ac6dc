/*
 * Builds the SQL Server variants of two queries and otherwise keeps the FETCH-based paging it
 * inherits.
 */
package com.jalrenor.distribution.handler.storage.queries.fetch;

import lombok.NonNull;

public class MssqlDBQueryFactory extends FetchBasedQueryFactory {

    @NonNull
    @Override
    public String selectVersionsToKeepByBundleName(boolean includeKeep) {
        // SQL Server accepts FETCH only after an OFFSET clause, hence the explicit "OFFSET 0 ROWS"
        // before the bound row-count placeholder.
        return "SELECT id, name, version, " +
                "date_created, date_distributed, type, storing_repo, keep FROM artifact_bundles WHERE status = 'COMPLETE' " +
                "AND name = ? AND type = 'TARGET' " + getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                "ORDER BY date_distributed DESC OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY";
    }

    @NonNull
    @Override
    public String countNamesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep) {
        // Counts the names that have more than ? complete target bundles; SQL Server needs named
        // columns in a derived table, which is why the inner count carries the CountColumn alias.
        return "SELECT COUNT(*) from " +
                " (SELECT COUNT(*) as CountColumn " +
                "FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' " +
                "AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) as num";
    }

}
