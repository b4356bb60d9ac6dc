/*
 * Builds SQL strings for databases that page results with OFFSET ... ROWS and FETCH NEXT ... ROWS
 * ONLY, overriding query methods of BaseQueryFactory. Each query keeps ? placeholders for the
 * caller to bind. Paging values that arrive as ints are written straight into the text by the
 * private helpers, which always add the offset clause before the limit clause. Filter fragments
 * come from the inherited getKeepParameterFilteringSQLIfNeeded and getNamePatternPartIfSpecified.
 */
package com.jalrenor.distribution.handler.storage.queries.fetch;

import com.jalrenor.distribution.handler.storage.queries.BaseQueryFactory;

import lombok.NonNull;

public class FetchBasedQueryFactory extends BaseQueryFactory {

    @NonNull
    @Override
    public String selectVersionsToKeepByBundleName(boolean includeKeep) {
        // The row cap here is a bound ? placeholder, not an int written into the text, so the
        // caller binds the bundle name first and then the number of newest versions to return.
        return "SELECT id, name, version, " +
                "date_created, date_distributed, type, storing_repo, keep FROM artifact_bundles WHERE status = 'COMPLETE' " +
                "AND name = ? AND type = 'TARGET' " + getKeepParameterFilteringSQLIfNeeded(includeKeep)  +
                "ORDER BY date_distributed DESC FETCH NEXT ? ROWS ONLY";
    }

    @NonNull
    @Override
    public String selectTargetBundlesOlderThanDays(int limit, int offset, @NonNull String orderBy, @NonNull String direction, boolean shouldAddPattern, boolean includeKeep) {
        String query = "SELECT  id, name, version, date_created, date_distributed, type, storing_repo, keep FROM artifact_bundles " +
                "WHERE type = 'TARGET' AND status = 'COMPLETE' AND date_distributed < ? " +
                getKeepParameterFilteringSQLIfNeeded(includeKeep) + getNamePatternPartIfSpecified(shouldAddPattern) +
                "ORDER BY " + orderBy + " " + direction;
        // orderBy and direction are added to the text as given, and the paging clauses come after
        // ORDER BY.
        return getQueryWithOffsetAndLimitDerby(query, limit, offset);
    }

    @NonNull
    @Override
    public String getFromRetentionAudit(int offset, int limit, @NonNull String orderBy, @NonNull String direction) {
        String query = "SELECT * FROM tb_retention_audit ORDER BY " + orderBy + " " + direction;
        return getQueryWithOffsetAndLimitDerby(query, limit, offset);
    }

    @NonNull
    private String getQueryWithOffsetAndLimitDerby(@NonNull String query, int limit, int offset) {
        // The offset must be appended first because FETCH follows OFFSET; for example, offset 20
        // and limit 10 give "... OFFSET 20 ROWS  FETCH NEXT 10 ROWS ONLY ".
        query = getQueryWithOffsetDerby(query, offset);
        query = getQueryWithLimitDerby(query, limit);
        return query;
    }

    @NonNull
    private String getQueryWithOffsetDerby(@NonNull String query, int offset) {
        // A negative offset or Integer.MAX_VALUE adds no OFFSET clause, while 0 still adds "OFFSET
        // 0 ROWS".
        if (offset >= 0 && offset < Integer.MAX_VALUE) {
            query += " OFFSET " + offset + " ROWS ";
        }
        return query;
    }

    @NonNull
    private String getQueryWithLimitDerby(@NonNull String query, int limit) {
        // A limit of zero or below, or Integer.MAX_VALUE, adds no FETCH clause, so every row after
        // the offset is returned.
        if (limit > 0 && limit < Integer.MAX_VALUE) {
            query += " FETCH NEXT " + limit + " ROWS ONLY ";
        }
        return query;
    }

    @NonNull
    @Override
    public String getTargetBundleActionsByServiceIdAndAction(int limit) {
        String query = "SELECT * FROM tb_actions WHERE action = ? AND source_service_id = ? ORDER BY created";
        // The offset is fixed at 0, so "OFFSET 0 ROWS" is always present; the caller binds the
        // action first and then the source service id.
        return getQueryWithOffsetAndLimitDerby(query, limit, 0);
    }

}
