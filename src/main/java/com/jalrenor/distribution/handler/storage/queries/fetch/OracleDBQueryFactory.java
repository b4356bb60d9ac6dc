/*
 * Builds the Oracle variant of the count of names with many versions and inherits everything else.
 */
package com.jalrenor.distribution.handler.storage.queries.fetch;

import lombok.NonNull;

public class OracleDBQueryFactory extends FetchBasedQueryFactory {

    @NonNull
    @Override
    public String countNamesWithMoreThanVersions(boolean shouldAddPattern, boolean includeKeep) {
        // The derived table is aliased "num" without AS, because Oracle rejects AS before table
        // aliases; a threshold of 3 counts names with 4 or more bundles.
        return "SELECT COUNT(*) from " +
                "(SELECT COUNT(*) FROM artifact_bundles " +
                "WHERE status = 'COMPLETE' " +
                "AND type = 'TARGET' " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) +
                getNamePatternPartIfSpecified(shouldAddPattern) +
                "GROUP BY name " +
                "HAVING COUNT(*) > ?) num";
    }

}
