/*
 * Reads target bundle rows over JDBC for retention reports: versions older than a day cutoff,
 * versions beyond a per-name version cap, counts of both, a single-row lookup and an existence
 * check. Each public method checks its numeric and sort arguments, gets SQL text from the base
 * class's QueryFactory, binds arguments by position through the bridge's JdbcHelper, and maps rows
 * in mapToTargetBundleVersions. The version-cap listing runs several queries: a name probe, a
 * sorted list of all versions, then one keep-list query per distinct name, cached for that call,
 * with offset and limit applied in memory.
 */
package com.jalrenor.distribution.handler.storage;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.retention.internal.TargetBundleModelV1;
import com.jalrenor.distribution.handler.storage.queries.QueryFactory;
import com.jalrenor.distribution.handler.utils.ValidationUtils;
import com.yevdo.jwildcard.JWildcard;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.storage.JdbcHelper;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Data Access Object.
 * Responsible for DB access regarding target bundles data
 */
@Slf4j
@Component
public class TargetBundlesDao extends BaseDao {

    /**
     * maps from user facing attributes to SQL Column Names
     */
    private static final Map<String, String> ALLOWED_ORDER_BY = Map.of(
            "bundle_name", "name",
            "bundle_version", "version",
            "distribution_time", "date_distributed",
            "keep", "keep");
    /**
     * Sort directions accepted from callers; a direction is passed to query building only after it
     * passes this check.
     */
    private static final Set<String> ALLOWED_DIRECTION = Set.of( "asc", "desc");

    /**
     * Argument names handed to validateArgumentValue, so a rejected value can be tied to the
     * argument it came from.
     */
    private static final String ORDER_BY = "order_by";
    private static final String DIRECTION = "direction";

    private static final String INVALID_MAX_VERSIONS_ERR_MSG = "max_versions_per_release_bundle must be non-negative";
    private static final String INVALID_MAX_DAYS_ERR_MSG = "max_days must be non-negative";

    private static final String INVALID_OFFSET_ERR_MSG = "offset must be non-negative";


    /**
     * The bridge goes to BaseDao, and every query here later gets its JdbcHelper from the
     * inherited bridgeToArtifactory.
     */
    @Autowired
    public TargetBundlesDao(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        super(bridgeToArtifactory);
    }

    /**
     * The suppression covers the seven-parameter signature.
     */
    @SuppressWarnings("java:S107")
    @NonNull
    public List<TargetBundleModelV1> findTargetBundleOlderThanDays(int maxDaysToKeep, int limit, int offset,
                                                                   @NonNull String orderBy, @NonNull String direction,
                                                                   @NonNull String namePattern, boolean includeKeep) throws SQLException {
        ValidationUtils.validateNonNegative(maxDaysToKeep, INVALID_MAX_DAYS_ERR_MSG);
        ValidationUtils.validateNonNegative(limit, "limit must be non-negative");
        ValidationUtils.validateNonNegative(offset, INVALID_OFFSET_ERR_MSG);
        // The sort key must be a key of ALLOWED_ORDER_BY before it is mapped to a column, so only
        // the four whitelisted columns reach query building.
        ValidationUtils.validateArgumentValue(ORDER_BY, orderBy, ALLOWED_ORDER_BY.keySet());
        ValidationUtils.validateArgumentValue(DIRECTION, direction, ALLOWED_DIRECTION);

        // A zero limit returns early without opening a connection; the checks above still run
        // first, so bad arguments throw even when the limit is zero.
        if (limit == 0) {
            return Collections.emptyList();
        }
        // The cutoff is epoch milliseconds: with maxDaysToKeep 30 it is the instant 30 days before
        // now, and 0 means now itself.
        long baseTime = DateTime.now().minusDays(maxDaysToKeep).getMillis();

        var queryFactory = getQueryFactory();
        boolean shouldAddPatternToSQL = shouldAddPattern(namePattern);
        String query = queryFactory.selectTargetBundlesOlderThanDays(limit, offset, ALLOWED_ORDER_BY.get(orderBy),
                direction, shouldAddPatternToSQL, includeKeep);

        // The cutoff is bound first and the converted pattern twice after it, which must match the
        // placeholder order of the query built above.
        return getTargetBundleModelV1s(query, baseTime, namePattern, shouldAddPatternToSQL);
    }

    /**
     * Validation matches the age-based search. Paging is done in memory here, not in SQL, because
     * rows kept per name must be dropped before offset and limit are counted.
     */
    @SuppressWarnings("java:S107")
    @NonNull
    public List<TargetBundleModelV1> findTargetBundlesVersionsExceedingMaxVersions(int maxVersions, int limit, int offset,
                                                                                   @NonNull String orderBy, @NonNull String direction,
                                                                                   @NonNull String namePattern, boolean includeKeep) throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        ValidationUtils.validateNonNegative(limit, "limit must be non-negative");
        ValidationUtils.validateNonNegative(offset, INVALID_OFFSET_ERR_MSG);
        ValidationUtils.validateArgumentValue(ORDER_BY, orderBy, ALLOWED_ORDER_BY.keySet());
        ValidationUtils.validateArgumentValue(DIRECTION, direction, ALLOWED_DIRECTION);

        // The name list only serves as a cheap check: if no name has more versions than the cap,
        // nothing can exceed it and the costlier queries are skipped.
        var names = findBundleNamesWithMoreThanVersion(maxVersions);
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        // Keep lists per bundle name, filled on first use so each name's keep query runs at most
        // once for this call.
        Map<String, List<TargetBundleModelV1>> cache = new HashMap<>();
        List<TargetBundleModelV1> allBundleVersions = findAllTargetBundlesWithMoreThanVersionsSortedBy(maxVersions, orderBy, direction, namePattern, includeKeep);
        List<TargetBundleModelV1> relevantBundleVersions = new ArrayList<>();
        for (TargetBundleModelV1 bundleVersion : allBundleVersions) {
            // Rows in their name's keep list are dropped before paging, so offset and limit count
            // only reportable versions.
            if (!isCandidateForReport(bundleVersion, maxVersions, cache, includeKeep)) {
                continue;
            }
            // Example: offset 2 and limit 3 skip the first two candidates, add the next three, and
            // stop at the fourth candidate. A zero limit adds nothing.
            if (offset > 0) {
                offset--;
                continue;
            }

            if (limit <= 0) break;

            relevantBundleVersions.add(bundleVersion);
            limit--;
        }
        return relevantBundleVersions;
    }

    /**
     * Returns the first mapped row, or null when the query returns no row.
     */
    @Nullable
    public TargetBundleModelV1 findTargetBundleForDeletion(@NonNull String bundleName, @NonNull String bundleVersion) throws SQLException {
        QueryFactory queryFactory = getQueryFactory();
        String query = queryFactory.selectTargetBundleForDeletion();
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, bundleName, bundleVersion)) {
            List<TargetBundleModelV1> targetBundleVersions = mapToTargetBundleVersions(resultSet);
            return targetBundleVersions.isEmpty() ? null : targetBundleVersions.get(0);
        }
    }

    /**
     * The count is derived rather than listed: versions above the cap equal all counted versions
     * minus the kept versions of each counted name.
     */
    public int countTargetBundlesVersionsExceedingMaxVersions(int maxVersions, boolean includeKeep, @NonNull String namePattern) throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        // Extract Total Count
        int totalCount = countTargetBundlesWithMoreThanVersions(maxVersions, includeKeep, namePattern);
        // Minus Names * Versions to Keep
        int countBundleNames = countTargetBundleNamesWithMoreThanVersions(maxVersions, includeKeep, namePattern);
        // Example: if the queries report 8 versions across 2 names and maxVersions is 2, the
        // result is 8 - 2*2 = 4.
        return totalCount - (countBundleNames * maxVersions);
    }

    /**
     * Uses the same cutoff as findTargetBundleOlderThanDays but a count query, so no sort or
     * paging applies.
     */
    public int countTargetBundlesOlderThanDays(int maxDaysToKeep, @NonNull String namePattern, boolean includeKeep) throws SQLException {
        ValidationUtils.validateNonNegative(maxDaysToKeep, INVALID_MAX_DAYS_ERR_MSG);
        long baseTime = DateTime.now().minusDays(maxDaysToKeep).getMillis();
        QueryFactory queryFactory = getQueryFactory();
        boolean shouldAddPatternToSQL = shouldAddPattern(namePattern);
        String query = queryFactory.countTargetBundlesOlderThanDays(shouldAddPatternToSQL, includeKeep);
        String pattern = JWildcard.wildcardToSqlPattern(namePattern);
        // Here the pattern is bound twice before the cutoff, the reverse of the select path; the
        // order has to follow the placeholders of the count query.
        Object[] sqlArgs = shouldAddPatternToSQL ? new Object[]{pattern, pattern, baseTime} : new Object[]{baseTime};
        return getCountFromResultSet(query, sqlArgs);
    }

    /**
     * True only when the count is exactly 1; no row or a count of 0 or more than one gives false.
     */
    public boolean isTargetBundleExist(@NonNull String bundleName, @NonNull String bundleVersion) throws SQLException {
        QueryFactory queryFactory = getQueryFactory();
        String query = queryFactory.countTargetBundleWithNameAndVersion();

        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, bundleName, bundleVersion)) {
            if (resultSet.next()) {
                return resultSet.getInt(1) == 1;
            }
            return false;
        }
    }

    /**
     * maxVersions is given to the query factory while the SQL is built and no arguments are bound,
     * so the name probe ignores the name pattern and includeKeep.
     */
    @NonNull
    private List<String> findBundleNamesWithMoreThanVersion(int maxVersions) throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        List<String> names = new ArrayList<>();

        QueryFactory queryFactory = getQueryFactory();
        String query = queryFactory.selectNamesWithMoreThanVersions(maxVersions);
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query)) {
            while (resultSet.next()) {
                names.add(resultSet.getString("name"));
            }
        }
        return names;
    }

    /**
     * Returns the versions of one bundle name that the keep query selects, with the name and cap
     * bound in that order.
     */
    @NonNull
    private List<TargetBundleModelV1> findVersionsToKeepByBundleName(@NonNull String bundleName, int maxVersions, boolean includeKeep) throws SQLException {
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        // A cap of zero keeps nothing, so the query is skipped and every version of the name
        // becomes a report candidate.
        if (maxVersions == 0) return Collections.emptyList();

        var queryFactory = getQueryFactory();
        String query = queryFactory.selectVersionsToKeepByBundleName(includeKeep);
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, bundleName, maxVersions)) {
            return mapToTargetBundleVersions(resultSet);
        }
    }

    /**
     * Lists every version the query selects for the cap, sorted by the mapped column and
     * direction; filtering by keep lists happens in the caller.
     */
    @NonNull
    private List<TargetBundleModelV1> findAllTargetBundlesWithMoreThanVersionsSortedBy(int maxVersions, @NonNull String orderBy,
                                                                                       @NonNull String direction,
                                                                                       @NonNull String namePattern,
                                                                                       boolean includeKeep) throws SQLException {
        // Arguments are checked again because this private method puts orderBy and direction into
        // query building on its own.
        ValidationUtils.validateNonNegative(maxVersions, INVALID_MAX_VERSIONS_ERR_MSG);
        ValidationUtils.validateArgumentValue(ORDER_BY, orderBy, ALLOWED_ORDER_BY.keySet());
        ValidationUtils.validateArgumentValue(DIRECTION, direction, ALLOWED_DIRECTION);

        QueryFactory queryFactory = getQueryFactory();
        boolean shouldAddPattern = shouldAddPattern(namePattern);
        String query = queryFactory.selectAllTargetBundlesWithMoreThanVersionsSortedBy(ALLOWED_ORDER_BY.get(orderBy),
                direction, shouldAddPattern, includeKeep);
        // maxVersions widens to long and is bound as the first parameter, before any pattern
        // arguments.
        return getTargetBundleModelV1s(query, maxVersions, namePattern, shouldAddPattern);
    }

    /**
     * Reads every remaining row of the result set. Both dates are stored as epoch milliseconds,
     * and under JDBC rules a SQL NULL read by getLong becomes 0.
     */
    @NonNull
    private List<TargetBundleModelV1> mapToTargetBundleVersions(@NonNull ResultSet resultSet) throws SQLException {
        List<TargetBundleModelV1> bundles = new ArrayList<>();
        while (resultSet.next()) {
            TargetBundleModelV1 bundle = new TargetBundleModelV1(
                    resultSet.getLong("id"),
                    resultSet.getString("name"),
                    resultSet.getString("version"),
                    new DateTime(resultSet.getLong("date_created")),
                    new DateTime(resultSet.getLong("date_distributed")),
                    resultSet.getString("type"),
                    resultSet.getString("storing_repo"),
                    resultSet.getBoolean("keep"));
            bundles.add(bundle);
        }
        return bundles;
    }

    /**
     * Counts every version the count query selects for the cap, with the same pattern and keep
     * handling as the name count.
     */
    private int countTargetBundlesWithMoreThanVersions(int maxVersions, boolean includeKeep, @NonNull String namePattern) throws SQLException {
        QueryFactory queryFactory = getQueryFactory();
        return getCountFromResultSet(maxVersions, includeKeep, namePattern, queryFactory::countAllTargetBundlesWithMoreThanVersions);
    }

    /**
     * Counts the distinct names selected for the cap; the caller multiplies this by maxVersions.
     */
    private int countTargetBundleNamesWithMoreThanVersions(int maxVersions, boolean includeKeep, @NonNull String namePattern) throws SQLException {
        QueryFactory queryFactory = getQueryFactory();
        return getCountFromResultSet(maxVersions, includeKeep, namePattern, queryFactory::countNamesWithMoreThanVersions);
    }

    private int getCountFromResultSet(@NonNull String query, Object... params) throws SQLException {
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
        try (ResultSet resultSet = jdbcHelper.executeSelect(query, params)) {
            // A query that returns no row counts as 0 instead of raising an error.
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt(1);
        }
    }

    /**
     * This method abstracts the following logic:
     * 1. Add a pattern if needed {@link TargetBundlesDao#shouldAddPattern}
     * 2. Set all the params for the query
     * 3. Execute the query
     * 4. Return the result
     * In this method we use {@code BiFunction<Boolean, Boolean, String>}
     * which accepts the following parameters:
     * 1. shouldAddPattern - to decide if to add a pattern to the query
     * 2. includeKeep - if to not delete "do not delete" targeted bundles
     */
    private int getCountFromResultSet(int maxVersions, boolean includeKeep, @NonNull String namePattern, @NonNull BiFunction<Boolean, Boolean, String> countFunction) throws SQLException {
        // The pattern is converted even when unused, but it is only bound when shouldAddPattern is
        // true.
        boolean shouldAddPattern = shouldAddPattern(namePattern);
        String pattern = JWildcard.wildcardToSqlPattern(namePattern);
        // Pattern arguments come before maxVersions, matching the count queries from
        // countAllTargetBundlesWithMoreThanVersions and countNamesWithMoreThanVersions.
        Object[] sqlArgs = shouldAddPattern ? new Object[]{pattern, pattern, maxVersions} : new Object[]{maxVersions};
        String query = countFunction.apply(shouldAddPattern, includeKeep);
        return getCountFromResultSet(query, sqlArgs);
    }

    /**
     * A version is a candidate when it is absent from its name's keep list. The check uses equals
     * of TargetBundleModelV1, so a row matches only if every compared field is equal.
     */
    private boolean isCandidateForReport(@NonNull TargetBundleModelV1 bundleVersion, int maxVersions, @NonNull Map<String, List<TargetBundleModelV1>> cache, boolean includeKeep) throws SQLException {
        var bundleVersionsToKeepPerName = cache.get(bundleVersion.name());
        if (Objects.isNull(bundleVersionsToKeepPerName)) {
            bundleVersionsToKeepPerName = findVersionsToKeepByBundleName(bundleVersion.name(), maxVersions, includeKeep);
            cache.put(bundleVersion.name(), bundleVersionsToKeepPerName);
        }
        return !bundleVersionsToKeepPerName.contains(bundleVersion);
    }

    /**
     * An empty pattern or a lone "*" matches every name, so no filter is added; a pattern like
     * "app-*" adds one.
     */
    private boolean shouldAddPattern(@NonNull String namePattern) {
        return !StringUtils.isEmpty(namePattern) && !namePattern.equals("*");
    }

    @NonNull
    private List<TargetBundleModelV1> getTargetBundleModelV1s(@NonNull String query, long firstParam, @NonNull String namePattern, boolean shouldAddPattern) throws SQLException {
        List<Object> sqlArgs = new ArrayList<>();
        // The first value is a cutoff time or a version cap depending on the caller, and it always
        // takes the first placeholder.
        sqlArgs.add(firstParam);
        if (shouldAddPattern) {
            String pattern = JWildcard.wildcardToSqlPattern(namePattern);
            sqlArgs.add(pattern);
            sqlArgs.add(pattern);
        }
        JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();

        try (ResultSet resultSet = jdbcHelper.executeSelect(query, sqlArgs.toArray())) {
            return mapToTargetBundleVersions(resultSet);
        }
    }
}
