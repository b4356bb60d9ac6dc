package com.jalrenor.distribution.handler.storage.queries;

import com.jalrenor.distribution.handler.storage.queries.fetch.FetchBasedQueryFactory;
import com.jalrenor.distribution.handler.storage.queries.fetch.MssqlDBQueryFactory;
import com.jalrenor.distribution.handler.storage.queries.fetch.OracleDBQueryFactory;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.jfrog.storage.DbType;

/**
 * Determines which {@link QueryFactory} should be used based on the DB type.
 */
@UtilityClass
public final class QueryFactorySelector {

    /**
     * Each factory is created once and shared by all callers.
     */
    private static final FetchBasedQueryFactory fetchBasedQueryFactory = new FetchBasedQueryFactory();
    private static final BaseQueryFactory baseQueryFactory = new BaseQueryFactory();
    private static final OracleDBQueryFactory oracleDBQueryFactory = new OracleDBQueryFactory();
    private static final MssqlDBQueryFactory mssqlDBQueryFactory = new MssqlDBQueryFactory();

    /**
     * Returns the {@link QueryFactory} which should be used, according to the DB type you should have received from Artifactory
     */
    @NonNull
    public static QueryFactory getQueryFactory(@NonNull DbType dbType) {
        // A null dbType fails Lombok's @NonNull check. Any type not listed falls back to the base
        // factory's OFFSET/LIMIT syntax.
        switch (dbType) {
            case ORACLE:
                return oracleDBQueryFactory;
            case MSSQL:
                return mssqlDBQueryFactory;
            case DERBY:
                return fetchBasedQueryFactory;
            default:
                return baseQueryFactory;
        }
    }
}
