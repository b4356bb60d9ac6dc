/*
 * Runs the module's schema conversion and its three DAOs against a fresh PostgreSQL and a fresh
 * Derby database in each test. Each parameterized test first calls convertedDatabase, which sets
 * the shared bridge and jdbcHelper fields that bundle(), schemaText and count read, so it must run
 * before them or any DAO. Seeded target bundles go straight into the host's artifact_bundles
 * table, and each test checks the DAO's filters, sorting and paging against rows that can be
 * counted by hand. The last test skips the conversion and checks that bad arguments are refused.
 */
package com.jalrenor.distribution.handler.storage;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.actions.internal.TargetBundleActionEntity;
import com.jalrenor.distribution.handler.model.retention.RetentionAuditOperation;
import com.jalrenor.distribution.handler.model.retention.internal.BundleRetentionAuditEntity;
import com.jalrenor.distribution.handler.model.retention.internal.TargetBundleModelV1;
import com.jalrenor.distribution.handler.storage.conversion.DistributionHandlerDbConvertor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static com.jalrenor.distribution.handler.TestDatabases.count;
import static com.jalrenor.distribution.handler.TestDatabases.hostBridge;
import static org.jfrog.model.api.distribution.handler.actions.TargetBundleAction.DELETE_AT_TARGET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The schema conversion and the DAOs, on PostgreSQL and on Derby.
 */
class StorageTest {

    /**
     * Both are set per test by convertedDatabase, and the last test sets only bridge; bundle(),
     * schemaText and count read jdbcHelper, so they need it set first.
     */
    private JdbcHelper jdbcHelper;
    private DistributionHandlerBridgeToArtifactory bridge;

    /**
     * Creates a new empty database holding the host's tables, keeps its bridge and JDBC helper in
     * the fields, then runs the conversion once, after which tb_retention_audit and tb_actions
     * exist.
     */
    private void convertedDatabase(DbType type) throws Exception {
        bridge = hostBridge(type);
        jdbcHelper = bridge.getJdbcHelper();
        new DistributionHandlerDbConvertor(bridge).convert();
    }

    /**
     * Inserts one host bundle row distributed daysAgo days before now and created 1000 ms earlier;
     * keep is stored as 0 or 1. With daysAgo 50 the row falls inside any report of bundles older
     * than 30 days.
     */
    private void bundle(long id, String name, String version, int daysAgo, int keep, String type, String status) throws Exception {
        long distributed = DateTime.now().minusDays(daysAgo).getMillis();
        jdbcHelper.executeUpdate("INSERT INTO artifact_bundles (id, name, version, date_created, date_distributed, type, status, "
                + "storing_repo, keep) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, name, version, distributed - 1000, distributed,
                type, status, "release-bundles", keep);
    }

    /**
     * a/1 (100 days), a/2 (50 days, kept), a/3 (10 days), b/1 (40 days), b/2 (1 day), and two rows
     * that no report reads: a source bundle and a failed one.
     */
    private void bundles() throws Exception {
        bundle(1, "a", "1", 100, 0, "TARGET", "COMPLETE");
        bundle(2, "a", "2", 50, 1, "TARGET", "COMPLETE");
        bundle(3, "a", "3", 10, 0, "TARGET", "COMPLETE");
        bundle(4, "b", "1", 40, 0, "TARGET", "COMPLETE");
        bundle(5, "b", "2", 1, 0, "TARGET", "COMPLETE");
        // c/1 and d/1 are as old as a/1, so only their type and status keep them out of the
        // reports below.
        bundle(6, "c", "1", 100, 0, "SOURCE", "COMPLETE");
        bundle(7, "d", "1", 100, 0, "TARGET", "FAILED");
    }

    /**
     * Maps bundles to name/version strings in list order, so the assertions check both which rows
     * come back and their sort order.
     */
    private static List<String> ids(List<TargetBundleModelV1> bundles) {
        return bundles.stream().map(bundle -> bundle.name() + "/" + bundle.version()).toList();
    }

    /**
     * Columns (name, type, size), primary key columns and whether tbr_bundle_idx stands, per table.
     */
    private String schemaText(DbType type) throws Exception {
        // Builds one line per table, with tb_retention_audit first and tb_actions second, so the
        // tb_actions text always follows a newline.
        StringBuilder text = new StringBuilder();
        try (Connection connection = jdbcHelper.getConnection()) {
            DatabaseMetaData md = connection.getMetaData();
            for (String table : List.of("tb_retention_audit", "tb_actions")) {
                // Derby stores unquoted identifiers in upper case in its catalog, so the metadata
                // lookup needs the upper-case name there, while PostgreSQL keeps them in lower
                // case.
                String name = type == DbType.DERBY ? table.toUpperCase() : table;
                try (ResultSet columns = md.getColumns(null, connection.getSchema(), name, null)) {
                    while (columns.next()) {
                        // Names and type names are lowered so both databases give the same text,
                        // for example bundle_name varchar 255 followed by a comma, in the column
                        // order the driver reports.
                        text.append(columns.getString("COLUMN_NAME").toLowerCase()).append(' ')
                                .append(JDBCType.valueOf(columns.getInt("DATA_TYPE")).getName().toLowerCase()).append(' ')
                                .append(columns.getInt("COLUMN_SIZE")).append(',');
                    }
                }
                try (ResultSet keys = md.getPrimaryKeys(null, connection.getSchema(), name)) {
                    while (keys.next()) {
                        // Appends pk, the constraint name and the column name, one entry for each
                        // key column.
                        text.append("pk ").append(keys.getString("PK_NAME").toLowerCase()).append(' ')
                                .append(keys.getString("COLUMN_NAME").toLowerCase()).append(',');
                    }
                }
                // With unique set to false every index is listed, but only the name tbr_bundle_idx
                // is written, so other indexes leave no trace in the text.
                try (ResultSet indexes = md.getIndexInfo(null, connection.getSchema(), name, false, false)) {
                    while (indexes.next()) {
                        text.append("tbr_bundle_idx".equalsIgnoreCase(indexes.getString("INDEX_NAME")) ? "tbr_bundle_idx," : "");
                    }
                }
                text.append('\n');
            }
        }
        return text.toString();
    }

    @ParameterizedTest
    @EnumSource(value = DbType.class, names = {"POSTGRESQL", "DERBY"})
    void conversionGivesTheSchemaAndASecondRunChangesNothing(DbType type) throws Exception {
        convertedDatabase(type);
        String first = schemaText(type);
        // The audit table must start with exactly these five columns in this order, with bigint
        // reported at size 19 on both databases.
        assertTrue(first.startsWith("bundle_name varchar 255,bundle_version varchar 255,operation varchar 32,"
                + "created bigint 19,created_by varchar 255,"), first);
        assertTrue(first.contains("pk tb_retention_audit_pk bundle_name,"), first);
        // Neither table may carry an index named tbr_bundle_idx after the conversion.
        assertFalse(first.contains("tbr_bundle_idx"), first);
        // tb_actions must list all eleven columns, in this order, before its primary key entries.
        assertTrue(first.contains("\naction_id bigint 19,bundle_name varchar 255,bundle_version varchar 255,"
                + "bundle_signature_checksum varchar 255,source_service_id varchar 255,action varchar 32,created bigint 19,"
                + "created_by varchar 255,modified bigint 19,modified_by varchar 255,storing_repository varchar 255,"
                + "pk "), first);

        // A second run on the converted database must leave the columns, keys and index check
        // exactly as they were.
        new DistributionHandlerDbConvertor(bridge).convert();
        assertEquals(first, schemaText(type));
    }

    @ParameterizedTest
    @EnumSource(value = DbType.class, names = {"POSTGRESQL", "DERBY"})
    void reportsByDays(DbType type) throws Exception {
        convertedDatabase(type);
        bundles();
        TargetBundlesDao dao = new TargetBundlesDao(bridge);

        // Older than 30 days and not kept: a/1 (100 days) and b/1 (40 days). a/2 is kept, a/3 and
        // b/2 are too new, and c/1 and d/1 drop out by type and status. Ascending distribution
        // time puts the oldest first.
        assertEquals(List.of("a/1", "b/1"), ids(dao.findTargetBundleOlderThanDays(30, 100, 0, "distribution_time", "asc", "*", false)));
        // The count takes the pattern before the keep flag, the reverse of the find method.
        assertEquals(2, dao.countTargetBundlesOlderThanDays(30, "*", false));
        // Including kept bundles adds a/2 between the others, since 50 days lies between 100 and
        // 40.
        assertEquals(List.of("a/1", "a/2", "b/1"), ids(dao.findTargetBundleOlderThanDays(30, 100, 0, "distribution_time", "asc", "*", true)));
        assertEquals(3, dao.countTargetBundlesOlderThanDays(30, "*", true));
        // The pattern matches the name or the version, ignoring case.
        assertEquals(List.of("b/1"), ids(dao.findTargetBundleOlderThanDays(30, 100, 0, "distribution_time", "asc", "B*", true)));
        assertEquals(1, dao.countTargetBundlesOlderThanDays(30, "B*", true));
        // The pattern 2 matches a/2 by its version; b/2 also has version 2 but is only one day
        // old.
        assertEquals(List.of("a/2"), ids(dao.findTargetBundleOlderThanDays(30, 100, 0, "distribution_time", "asc", "2", true)));
        assertEquals(List.of("b/1", "a/2", "a/1"), ids(dao.findTargetBundleOlderThanDays(30, 100, 0, "distribution_time", "desc", "*", true)));
        // Sorting by keep descending puts a/2, the only kept bundle, first.
        assertEquals("a/2", ids(dao.findTargetBundleOlderThanDays(30, 100, 0, "keep", "desc", "*", true)).get(0));
        // A page of one row after skipping one gives the second of a/1, a/2 and b/1.
        assertEquals(List.of("a/2"), ids(dao.findTargetBundleOlderThanDays(30, 1, 1, "distribution_time", "asc", "*", true)));
        // Zeros as page arguments give an empty list, not every row.
        assertEquals(List.of(), dao.findTargetBundleOlderThanDays(30, 0, 0, "distribution_time", "asc", "*", true));
    }

    @ParameterizedTest
    @EnumSource(value = DbType.class, names = {"POSTGRESQL", "DERBY"})
    void reportsByVersions(DbType type) throws Exception {
        convertedDatabase(type);
        bundles();
        TargetBundlesDao dao = new TargetBundlesDao(bridge);

        // One version kept per name: the newest one that may count.
        assertEquals(List.of("a/1", "a/2", "b/1"), ids(dao.findTargetBundlesVersionsExceedingMaxVersions(1, 100, 0, "distribution_time", "asc", "*", true)));
        // Keeping one version per name leaves a/3 and b/2, so a/1, a/2 and b/1 exceed it: three
        // rows. This count takes the keep flag before the pattern, unlike
        // countTargetBundlesOlderThanDays.
        assertEquals(3, dao.countTargetBundlesVersionsExceedingMaxVersions(1, true, "*"));
        // Leaving out kept bundles drops a/2 and leaves a/1 and b/1.
        assertEquals(List.of("a/1", "b/1"), ids(dao.findTargetBundlesVersionsExceedingMaxVersions(1, 100, 0, "distribution_time", "asc", "*", false)));
        assertEquals(2, dao.countTargetBundlesVersionsExceedingMaxVersions(1, false, "*"));
        // The pattern b* narrows the result to name b, whose only excess version is b/1.
        assertEquals(List.of("b/1"), ids(dao.findTargetBundlesVersionsExceedingMaxVersions(1, 100, 0, "bundle_name", "asc", "b*", true)));
        assertEquals(1, dao.countTargetBundlesVersionsExceedingMaxVersions(1, true, "b*"));
        assertEquals(List.of("b/1", "a/2", "a/1"), ids(dao.findTargetBundlesVersionsExceedingMaxVersions(1, 100, 0, "distribution_time", "desc", "*", true)));
        assertEquals(List.of("a/2"), ids(dao.findTargetBundlesVersionsExceedingMaxVersions(1, 1, 1, "distribution_time", "asc", "*", true)));
        // No name has more than three versions, so keeping five leaves nothing to report and the
        // count is zero.
        assertEquals(List.of(), dao.findTargetBundlesVersionsExceedingMaxVersions(5, 100, 0, "distribution_time", "asc", "*", true));
        assertEquals(0, dao.countTargetBundlesVersionsExceedingMaxVersions(5, true, "*"));
    }

    @ParameterizedTest
    @EnumSource(value = DbType.class, names = {"POSTGRESQL", "DERBY"})
    void findsBundlesForDeletionAndTellsWhetherTheyExist(DbType type) throws Exception {
        convertedDatabase(type);
        bundles();
        TargetBundlesDao dao = new TargetBundlesDao(bridge);

        // a/2 was inserted with keep 1, so the bundle found for deletion reports keep as true.
        assertTrue(dao.findTargetBundleForDeletion("a", "2").keep());
        assertFalse(dao.findTargetBundleForDeletion("a", "1").keep());
        // c/1 is a SOURCE bundle, so null comes back for it rather than an exception.
        assertNull(dao.findTargetBundleForDeletion("c", "1"));
        assertTrue(dao.isTargetBundleExist("b", "2"));
        // d/1 is in the table but FAILED, so it counts as absent, the same as the unknown x/1.
        assertFalse(dao.isTargetBundleExist("d", "1"));
        assertFalse(dao.isTargetBundleExist("x", "1"));
    }

    @ParameterizedTest
    @EnumSource(value = DbType.class, names = {"POSTGRESQL", "DERBY"})
    void writesPagesAndCountsTheAudit(DbType type) throws Exception {
        convertedDatabase(type);
        RetentionAuditDao dao = new RetentionAuditDao(bridge);
        // Three audit rows created at 1000, 2000 and 3000; the last one has no author, to check
        // that a null created_by is read back as null.
        dao.writeAudit(BundleRetentionAuditEntity.builder().bundleName("a").bundleVersion("1")
                .operation(RetentionAuditOperation.KEEP).created(1000).createdBy("admin").build());
        dao.writeAudit(BundleRetentionAuditEntity.builder().bundleName("a").bundleVersion("1")
                .operation(RetentionAuditOperation.UNKEEP).created(2000).createdBy("admin").build());
        dao.writeAudit(BundleRetentionAuditEntity.builder().bundleName("b").bundleVersion("1")
                .operation(RetentionAuditOperation.DELETE).created(3000).createdBy(null).build());

        assertEquals(3, dao.countTotal());
        // Offset 0 and two rows, newest created first: DELETE (3000), then UNKEEP (2000).
        List<BundleRetentionAuditEntity> page = dao.getAudit(0, 2, "created", "desc");
        assertEquals(List.of(RetentionAuditOperation.DELETE, RetentionAuditOperation.UNKEEP),
                page.stream().map(BundleRetentionAuditEntity::getOperation).toList());
        assertNull(page.get(0).getCreatedBy());
        assertEquals(2000, page.get(1).getCreated());
        // The first argument is the offset, so offset 2 with room for 100 rows leaves only the
        // KEEP row of a.
        assertEquals(List.of("a"), dao.getAudit(2, 100, "created", "desc").stream().map(BundleRetentionAuditEntity::getBundleName).toList());
        // Direction is also accepted in upper case; bundle_name descending puts b before a.
        assertEquals("b", dao.getAudit(0, 1, "bundle_name", "DESC").get(0).getBundleName());
    }

    /**
     * Each action differs by id in its version (1. followed by the id) and its checksum (sha-
     * followed by the id), and its created and modified times are equal, so the whole entity can
     * be compared after a read.
     */
    private TargetBundleActionEntity action(long id, String sourceServiceId, long created) {
        return TargetBundleActionEntity.builder().actionId(id).bundleName("a").bundleVersion("1." + id)
                .bundleSignatureChecksum("sha-" + id).sourceServiceId(sourceServiceId).action(DELETE_AT_TARGET)
                .created(created).createdBy("admin").modified(created).modifiedBy("admin").storingRepo("release-bundles").build();
    }

    @ParameterizedTest
    @EnumSource(value = DbType.class, names = {"POSTGRESQL", "DERBY"})
    void writesFindsAndDeletesActions(DbType type) throws Exception {
        convertedDatabase(type);
        TargetBundleActionsDao dao = new TargetBundleActionsDao(bridge);
        // Ids 1 to 250, with created set to 10_000 minus the id, so id 1 is the newest (9999) and
        // id 250 the oldest (9750).
        List<Long> ids = new ArrayList<>(LongStream.rangeClosed(1, 250).boxed().toList());
        for (long id : ids) {
            dao.writeTargetBundleAction(action(id, "source-1", 10_000 - id));
        }
        // One older action, at 500, for another source service, to show that finding and deleting
        // filter by source.
        dao.writeTargetBundleAction(action(1000, "source-2", 500));

        // Actions come oldest first: 250 (9750), 249 (9751), 248 (9752), cut to the limit of
        // three.
        List<TargetBundleActionEntity> found = dao.findTargetBundleActions(DELETE_AT_TARGET, "source-1", 3);
        assertEquals(List.of(250L, 249L, 248L), found.stream().map(TargetBundleActionEntity::getActionId).toList());
        // The entity read back equals the one written in every field, storingRepo included.
        assertEquals(action(250, "source-1", 9750), found.get(0));
        // A limit of zero returns every matching action, 250 here, unlike the bundle reports,
        // where zeros give nothing.
        assertEquals(250, dao.findTargetBundleActions(DELETE_AT_TARGET, "source-1", 0).size());

        // All 250 ids go in one call, and the source-2 row is untouched.
        dao.deleteTargetBundleActionsById(ids);
        assertEquals(List.of(1000L), dao.findTargetBundleActions(DELETE_AT_TARGET, "source-2", 10).stream()
                .map(TargetBundleActionEntity::getActionId).toList());
        assertEquals(0, count(jdbcHelper, "SELECT COUNT(*) FROM tb_actions WHERE source_service_id = ?", "source-1"));

        dao.writeTargetBundleAction(action(1001, "source-2", 700));
        // Deleting by time 600 removes only the row created at 500 and returns the number removed,
        // 1; the row at 700 stays.
        assertEquals(1, dao.deleteTargetBundleActionsByTime(600));
        assertEquals(List.of(1001L), dao.findTargetBundleActions(DELETE_AT_TARGET, "source-2", 10).stream()
                .map(TargetBundleActionEntity::getActionId).toList());
    }

    @Test
    void refusesBadPagingAndSortingBeforeAnyQuery() throws Exception {
        // No conversion here, so the module's tables are absent and each refusal has to come from
        // the DAO's argument checks.
        bridge = hostBridge(DbType.DERBY);
        TargetBundlesDao bundles = new TargetBundlesDao(bridge);
        RetentionAuditDao audit = new RetentionAuditDao(bridge);
        TargetBundleActionsDao actions = new TargetBundleActionsDao(bridge);
        assertThrows(IllegalArgumentException.class, () -> bundles.findTargetBundleOlderThanDays(30, -1, 0, "keep", "asc", "*", true));
        assertThrows(IllegalArgumentException.class, () -> bundles.findTargetBundleOlderThanDays(30, 1, -1, "keep", "asc", "*", true));
        // size is not an accepted sort column for bundle reports, while keep and distribution_time
        // are.
        assertThrows(IllegalArgumentException.class, () -> bundles.findTargetBundleOlderThanDays(30, 1, 0, "size", "asc", "*", true));
        assertThrows(IllegalArgumentException.class, () -> bundles.findTargetBundlesVersionsExceedingMaxVersions(1, 1, 0, "keep", "up", "*", true));
        assertThrows(IllegalArgumentException.class, () -> bundles.findTargetBundlesVersionsExceedingMaxVersions(1, 1, -1, "keep", "asc", "*", true));
        // The audit sorts by created or bundle_name, and name is refused.
        assertThrows(IllegalArgumentException.class, () -> audit.getAudit(0, 1, "name", "asc"));
        assertThrows(IllegalArgumentException.class, () -> audit.getAudit(0, 1, "created", "sideways"));
        // A negative limit is refused for actions, while zero means no limit.
        assertThrows(IllegalArgumentException.class, () -> actions.findTargetBundleActions(DELETE_AT_TARGET, "source-1", -1));
    }
}
