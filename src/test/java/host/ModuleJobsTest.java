/*
 * Tests the module end to end on a node started fresh for each test, through its HTTP API and
 * through the DistributionHandlerBridgeToModule bean it places in the Spring context. startNode
 * seeds four target bundles: app 1.0, 2.0 and 3.0, and lib 1.0. The report test shows app 1.0, app
 * 2.0 and lib 1.0 as older than 30 days. Tests that keep, delete, report or reschedule turn the
 * retention switch on first. Work answered with 202 or started through the bridge is checked with
 * await on a database count.
 */
package host;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToModule;
import com.jalrenor.distribution.handler.acl.model.actions.TargetBundleActionsBaseModel;

import java.net.http.HttpResponse;

import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job, over HTTP or through the module's bridge, on a started node.
 */
class ModuleJobsTest extends NodeTestBase {
    private HostMain.Node node;
    private DistributionHandlerBridgeToModule module;

    @BeforeEach
    void startNode() throws Exception {
        node = start(settings());
        // The bridge bean lets tests call the module directly, as the host would.
        module = node.context().getBean(DistributionHandlerBridgeToModule.class);
        bundle(1, "app", "1.0", 100);
        bundle(2, "app", "2.0", 50);
        bundle(3, "app", "3.0", 1);
        bundle(4, "lib", "1.0", 100);
    }

    /**
     * Turns the retention feature on over HTTP and requires a 200 in return.
     */
    private void enableRetention() throws Exception {
        assertEquals(200, call(node, "POST", "v1/bundle/retention/config/enable", ADMIN, "{\"enable\":true}").statusCode());
    }

    @Test
    void readsTheDefaultConfig() throws Exception {
        HttpResponse<String> response = call(node, "GET", "ui/bundle/retention/config", ADMIN, null);
        assertEquals(200, response.statusCode());
        // A fresh node answers with its defaults: automatic off, ten versions and 365 days to
        // keep, a cron pattern, and at most 100 deletions per background run.
        assertEquals("{\"automatic\":false,\"num_of_versions_to_keep_per_release_bundle\":10,\"max_days_to_keep\":365,"
                + "\"cron_pattern\":\"0 0 0 1 1 ? 2099\",\"max_deletions_per_background_run\":100}", response.body());
    }

    @Test
    void updatesTheConfigByMergingWhatIsSent() throws Exception {
        // Only max_days_to_keep is sent, and the read-back shows every other field still at its
        // default, so an update merges what is sent rather than replacing the config.
        assertEquals(200, call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"max_days_to_keep\":30}").statusCode());
        assertEquals("{\"automatic\":false,\"num_of_versions_to_keep_per_release_bundle\":10,\"max_days_to_keep\":30,"
                + "\"cron_pattern\":\"0 0 0 1 1 ? 2099\",\"max_deletions_per_background_run\":100}",
                call(node, "GET", "v1/bundle/retention/config", ADMIN, null).body());
    }

    @Test
    void readsAndTurnsTheEnableSwitch() throws Exception {
        assertEquals("{\"enable\":false}", call(node, "GET", "ui/bundle/retention/config/enable", ADMIN, null).body());
        // The bridge's feature check follows the stored switch: false on a fresh node and true
        // once it is set.
        assertFalse(module.isRetentionFeatureEnabled());
        enableRetention();
        assertEquals("{\"enable\":true}", call(node, "GET", "v1/bundle/retention/config/enable", ADMIN, null).body());
        assertTrue(module.isRetentionFeatureEnabled());
        assertTrue(module.isActionsFeatureEnabled());
    }

    @Test
    void reportsBundlesByDaysAndByVersions() throws Exception {
        enableRetention();
        call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"max_days_to_keep\":30,\"num_of_versions_to_keep_per_release_bundle\":1}");
        // By days, with kept bundles included: app 1.0, app 2.0 and lib 1.0 qualify, so
        // total_count is 3 although limit=2 returns only two items, lib first under bundle_name
        // desc.
        HttpResponse<String> byDays = call(node, "POST", "v1/bundle/retention/report?order_by=bundle_name&direction=desc&limit=2",
                ADMIN, "{\"include_keep\":true,\"type\":\"MAX_DAYS_TO_KEEP\"}");
        assertEquals(200, byDays.statusCode());
        assertTrue(byDays.body().startsWith("{\"total_count\":3,\"items\":[{\"bundle_name\":\"lib\",\"bundle_version\":\"1.0\""), byDays.body());
        assertTrue(byDays.body().contains("{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\""), byDays.body());
        // By versions, with kept bundles left out and the pattern app*: app 3.0 is the newest and
        // stays, leaving app 1.0 and then app 2.0, while lib falls to the pattern.
        HttpResponse<String> byVersions = call(node, "POST", "ui/bundle/retention/report?pattern=app*",
                ADMIN, "{\"include_keep\":false,\"type\":\"MAX_VERSIONS_PER_RELEASE_BUNDLE\"}");
        assertTrue(byVersions.body().matches("\\{\"total_count\":2,\"items\":\\[\\{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\".*"
                + "\\{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\".*"), byVersions.body());
    }

    @Test
    void keepsAndUnkeepsThroughTheHostAndAuditsIt() throws Exception {
        enableRetention();
        HttpResponse<String> keep = call(node, "POST", "v1/bundle/retention/keep", ADMIN,
                "{\"keep\":[{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\"},{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\"}]}");
        assertEquals(200, keep.statusCode());
        assertTrue(keep.body().contains("\"status\":\"SUCCESS\""), keep.body());
        // The keep flag lands on the host's own artifact_bundles rows, which is where the count
        // reads it.
        assertEquals(2, count("SELECT COUNT(*) FROM artifact_bundles WHERE keep = 1"));
        // Unkeeping app 2.0 leaves only app 1.0 kept and writes an UNKEEP audit row naming the
        // caller.
        assertEquals(200, call(node, "POST", "v1/bundle/retention/keep", ADMIN,
                "{\"unkeep\":[{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\"}]}").statusCode());
        assertEquals(1, count("SELECT COUNT(*) FROM artifact_bundles WHERE keep = 1 AND version = '1.0'"));
        assertEquals(1, count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'UNKEEP' AND created_by = 'admin'"));

        HttpResponse<String> audit = call(node, "GET", "v1/bundle/retention/audit?limit=1", ADMIN, null);
        assertEquals(200, audit.statusCode());
        // The audit holds three rows, two KEEP and one UNKEEP; with limit=1 the newest, the
        // UNKEEP, comes first, and its created time is rendered as a date-time string rather than
        // the stored number.
        assertTrue(audit.body().matches("\\{\"total_count\":3,\"entries\":\\[\\{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\","
                + "\"operation\":\"UNKEEP\",\"created\":\"\\d{4}-\\d\\d-\\d\\dT[^\"]+\",\"created_by\":\"admin\"}]}"), audit.body());
    }

    @Test
    void deletesThroughTheHostAndRecordsTheActionForTheSource() throws Exception {
        enableRetention();
        // Deletion answers 202 and finishes later, so the checks that follow wait on the database.
        assertEquals(202, call(node, "POST", "v1/bundle/retention/delete", ADMIN,
                "[{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\"}]").statusCode());
        await(() -> count("SELECT COUNT(*) FROM tb_actions WHERE bundle_version = '1.0' AND created_by = 'admin' "
                + "AND bundle_signature_checksum = 'sha-1' AND storing_repository = 'release-bundles'") == 1);
        // By the time the action row exists, the host's bundle row must already be gone.
        assertEquals(0, count("SELECT COUNT(*) FROM artifact_bundles WHERE name = 'app' AND version = '1.0'"));
        // The DELETE audit row is awaited separately from the action row.
        await(() -> count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'DELETE' AND created_by = 'admin'") == 1);
    }

    @Test
    void listsAndAcknowledgesTheActionsOfASourceService() throws Exception {
        for (String version : new String[]{"1.0", "2.0"}) {
            // Writes the actions through the bridge, as the host does for bundles deleted at the
            // target, with storingRepo left null.
            module.writeBundleLocallyDeletedFromTarget(TargetBundleActionsBaseModel.builder().bundleName("app").bundleVersion(version)
                    .bundleSignatureChecksum("sha").sourceServiceId("source-1").action(TargetBundleAction.DELETE_AT_TARGET)
                    .createdBy("admin").build());
        }
        // The SCRAPER caller lists them, and limit=1 returns only the first one written, app 1.0.
        HttpResponse<String> listed = call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1&limit=1", SCRAPER, null);
        assertEquals(200, listed.statusCode());
        assertTrue(listed.body().matches("\\{\"actions\":\\[\\{\"action_id\":\\d+,\"bundle_name\":\"app\",\"bundle_version\":\"1.0\","
                + "\"bundle_signature_checksum\":\"sha\",\"source_service_id\":\"source-1\",\"action\":\"DELETE_AT_TARGET\".*}]}"), listed.body());
        // Pulls the action_id out of the response body so that it can be acknowledged.
        String firstId = listed.body().replaceAll(".*\"action_id\":(\\d+).*", "$1");

        // Acknowledging by id deletes that action and leaves the other one.
        assertEquals(200, call(node, "POST", "v1/bundle/action/acknowledge", ADMIN, "{\"actions_ids\":[" + firstId + "]}").statusCode());
        assertEquals(1, count("SELECT COUNT(*) FROM tb_actions"));
        assertEquals(0, count("SELECT COUNT(*) FROM tb_actions WHERE action_id = ?", Long.parseLong(firstId)));
    }

    @Test
    void startConvertsTheSchemaThenSchedulesBothCleanups() throws Exception {
        // Both module tables exist and are empty right after start, so the conversion ran before
        // the node served anything.
        assertEquals(0, count("SELECT COUNT(*) FROM tb_retention_audit") + count("SELECT COUNT(*) FROM tb_actions"));
        // With retention off by default, the node holds one scheduled job at start.
        assertEquals(1, node.host().jobs.size());
        enableRetention();
        call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"automatic\":true}");
        // Closes the first node before a second one starts on the same settings.
        node.close();
        // A restart schedules the retention cleanup from the stored switch and config.
        HostMain.Node restarted = start(settings());
        assertEquals(2, restarted.host().jobs.size());
    }

    @Test
    void cleansUpOldActions() throws Exception {
        long now = System.currentTimeMillis();
        // 800L * 3600 * 1000 is 2,880,000,000 ms, about 33 days. The L keeps the product in long,
        // since it exceeds the int range. One row is that old and one is created now.
        for (long created : new long[]{now - 800L * 3600 * 1000, now}) {
            db.executeUpdate("INSERT INTO tb_actions (action_id, bundle_name, bundle_version, bundle_signature_checksum, source_service_id, "
                    + "action, created, created_by, modified, modified_by) VALUES (?, 'app', '1.0', 'sha', 'source-1', 'DELETE_AT_TARGET', "
                    + "?, 'admin', ?, 'admin')", created, created, created);
        }
        // The test waits for the count to drop to one, then checks that the row left is the one
        // created now.
        module.runTargetBundleActionsCleanup();
        await(() -> count("SELECT COUNT(*) FROM tb_actions") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM tb_actions WHERE created = ?", now));
    }

    @Test
    void answersAPropagatedReschedule() throws Exception {
        enableRetention();
        call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"automatic\":true,\"cron_pattern\":\"0 0 3 * * ?\"}");
        // With the switch on and automatic set, a propagated reschedule answers success, a running
        // job and the stored cron pattern.
        assertEquals("{\"success\":true,\"message\":\"Cleanup job status: running. Cron pattern: 0 0 3 * * ?\"}",
                module.onPropagated("{\"operation\":\"RescheduleRetentionCleanupJob\"}"));
    }
}
