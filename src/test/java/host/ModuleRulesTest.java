/*
 * Checks the retention and actions rules end to end through started nodes. Each test seeds target
 * bundle rows with bundle(), then drives the module over HTTP, signed in as ADMIN or SCRAPER, or
 * through its beans directly. It then checks status codes, response bodies, row counts and the
 * host's jobs map. Most tests first switch retention on through startEnabled, because the
 * retention endpoints answer 405 while the switch is off. Deletions are checked by polling row
 * counts with await, or after a short sleep, so no test assumes they finish before the triggering
 * call returns.
 */
package host;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToModule;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionCleanupSchedulerService;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionCleanupSchedulerServiceImpl;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionConfigService;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the jobs rest on: toggles, the enable switch, validation, sign-in, the scheduler and
 * the background cleanup.
 */
class ModuleRulesTest extends NodeTestBase {
    /**
     * Names app/1.0, the bundle startEnabled seeds. It serves as a delete list and, wrapped in an
     * object, as a keep or unkeep list.
     */
    private static final String ONE_BUNDLE = "[{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\"}]";

    /**
     * Starts a node and seeds app/1.0 with id 1, distributed 100 days ago. It then turns the
     * retention switch on and fails unless that call answers 200. Callers that seed more bundles
     * must use ids other than 1.
     */
    private HostMain.Node startEnabled() throws Exception {
        HostMain.Node node = start(settings());
        bundle(1, "app", "1.0", 100);
        assertEquals(200, call(node, "POST", "v1/bundle/retention/config/enable", ADMIN, "{\"enable\":true}").statusCode());
        return node;
    }

    /**
     * A fresh node has the switch off, so report, audit, delete and the UI keep path all answer
     * 405. The UI keep path lives under ui/ rather than v1/.
     */
    @Test
    void retentionEndpointsAnswer405WhileDisabled() throws Exception {
        HostMain.Node node = start(settings());
        assertEquals(405, call(node, "POST", "v1/bundle/retention/report", ADMIN, "{\"include_keep\":true,\"type\":\"MAX_DAYS_TO_KEEP\"}").statusCode());
        assertEquals(405, call(node, "GET", "v1/bundle/retention/audit", ADMIN, null).statusCode());
        assertEquals(405, call(node, "POST", "v1/bundle/retention/delete", ADMIN, ONE_BUNDLE).statusCode());
        assertEquals(405, call(node, "POST", "ui/bundle/retention/keep", ADMIN, "{\"keep\":" + ONE_BUNDLE + "}").statusCode());
    }

    /**
     * Turning both feature settings off goes past the switch. The config and actions endpoints
     * answer 404 instead of 405, and the module reports both features off.
     */
    @Test
    void featureTogglesOffAnswer404AndSkipBackgroundWork() throws Exception {
        Properties settings = settings();
        settings.setProperty("artifactory.target.bundle.retention.enable", "false");
        settings.setProperty("artifactory.target.bundle.actions.enable", "false");
        HostMain.Node node = start(settings);
        DistributionHandlerBridgeToModule module = node.context().getBean(DistributionHandlerBridgeToModule.class);
        assertEquals(404, call(node, "GET", "v1/bundle/retention/config", ADMIN, null).statusCode());
        assertEquals(404, call(node, "POST", "v1/bundle/retention/config/enable", ADMIN, "{\"enable\":true}").statusCode());
        assertEquals(404, call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1", ADMIN, null).statusCode());
        assertEquals(404, call(node, "POST", "v1/bundle/action/acknowledge", ADMIN, "{\"actions_ids\":[1]}").statusCode());
        assertFalse(module.isRetentionFeatureEnabled());
        assertFalse(module.isActionsFeatureEnabled());
        // With retention off the conversion is skipped and nothing is scheduled.
        assertEquals(Set.of(), Set.copyOf(node.host().jobs.keySet()));
        // information_schema can be queried because NodeTestBase always uses PostgreSQL. A zero
        // shows the audit table was never created.
        assertEquals(0, count("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'tb_retention_audit'"));
    }

    /**
     * Each malformed request answers 400: an empty delete list, a bundle both kept and unkept, a
     * zero deletion cap, a pattern that is not a cron expression, a day count sent as a string, an
     * unknown report sort field, an unknown audit direction, a blank source service id and a
     * negative limit.
     */
    @Test
    void badRequestsAnswer400() throws Exception {
        HostMain.Node node = startEnabled();
        assertEquals(400, call(node, "POST", "v1/bundle/retention/delete", ADMIN, "[]").statusCode());
        assertEquals(400, call(node, "POST", "v1/bundle/retention/keep", ADMIN, "{\"keep\":" + ONE_BUNDLE + ",\"unkeep\":" + ONE_BUNDLE + "}").statusCode());
        assertEquals(400, call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"max_deletions_per_background_run\":0}").statusCode());
        assertEquals(400, call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"cron_pattern\":\"every day\"}").statusCode());
        assertEquals(400, call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"max_days_to_keep\":\"30\"}").statusCode());
        // The report checks its sorting once some bundle fits it.
        assertEquals(200, call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"max_days_to_keep\":30}").statusCode());
        assertEquals(400, call(node, "POST", "v1/bundle/retention/report?order_by=size", ADMIN, "{\"include_keep\":true,\"type\":\"MAX_DAYS_TO_KEEP\"}").statusCode());
        assertEquals(400, call(node, "GET", "v1/bundle/retention/audit?direction=up", ADMIN, null).statusCode());
        assertEquals(400, call(node, "GET", "v1/bundle/action/deleted?source_service_id=", ADMIN, null).statusCode());
        assertEquals(400, call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1&limit=-1", ADMIN, null).statusCode());
        // None of the rejected config posts moved the cap off 100. The accepted one sent only
        // max_days_to_keep.
        assertTrue(call(node, "GET", "v1/bundle/retention/config", ADMIN, null).body().contains("\"max_deletions_per_background_run\":100"));
        // Neither the rejected requests nor the accepted config change wrote an audit row.
        assertEquals(0, count("SELECT COUNT(*) FROM tb_retention_audit"));
    }

    /**
     * Three requests to the config endpoint are refused with 403: no header, the wrong admin
     * password, and the scraper token. The deleted-actions feed refuses a token with another scope
     * but admits the scraper token and the admin, so the two tokens differ only by the scope
     * settings() gives them.
     */
    @Test
    void signInDecidesAccess() throws Exception {
        HostMain.Node node = startEnabled();
        String wrongPassword = "Basic YWRtaW46d3Jvbmc=";
        assertEquals(403, call(node, "GET", "v1/bundle/retention/config", null, null).statusCode());
        assertEquals(403, call(node, "GET", "v1/bundle/retention/config", wrongPassword, null).statusCode());
        assertEquals(403, call(node, "GET", "v1/bundle/retention/config", SCRAPER, null).statusCode());
        assertEquals(403, call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1", null, null).statusCode());
        assertEquals(403, call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1", "Bearer other-token", null).statusCode());
        assertEquals(200, call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1", SCRAPER, null).statusCode());
        // An empty id list is accepted, so acknowledging nothing is not an error.
        assertEquals(200, call(node, "POST", "v1/bundle/action/acknowledge", SCRAPER, "{\"actions_ids\":[]}").statusCode());
        assertEquals(200, call(node, "GET", "v1/bundle/action/deleted?source_service_id=source-1", ADMIN, null).statusCode());
    }

    /**
     * Seeds app/2.0 so that two bundles exist. A dry-run delete answers 202 and removes nothing.
     * After app/2.0 is kept, a delete naming app/1.0, the kept app/2.0 and the missing app/9.0 is
     * refused whole with 400. The body lists the missing and the kept bundle, and even the
     * deletable app/1.0 stays.
     */
    @Test
    void dryRunAndKeptOrMissingBundlesDeleteNothing() throws Exception {
        HostMain.Node node = startEnabled();
        bundle(2, "app", "2.0", 50);
        assertEquals(202, call(node, "POST", "v1/bundle/retention/delete?dryRun=true", ADMIN, ONE_BUNDLE).statusCode());
        assertEquals(200, call(node, "POST", "v1/bundle/retention/keep", ADMIN, "{\"keep\":[{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\"}]}").statusCode());
        String keptAndMissing = "[{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\"},{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\"},"
                + "{\"bundle_name\":\"app\",\"bundle_version\":\"9.0\"}]";
        var refused = call(node, "POST", "v1/bundle/retention/delete", ADMIN, keptAndMissing);
        assertEquals(400, refused.statusCode());
        assertEquals("{\"not_existing_bundles\":[{\"bundle_name\":\"app\",\"bundle_version\":\"9.0\"}],\"encountered_error_bundles\":[],"
                + "\"marked_as_keep_bundles\":[{\"bundle_name\":\"app\",\"bundle_version\":\"2.0\"}]}", refused.body());
        // Leaves time for any deletion started in the background to land, so the counts below
        // would show it.
        Thread.sleep(300);
        assertEquals(2, count("SELECT COUNT(*) FROM artifact_bundles"));
        assertEquals(0, count("SELECT COUNT(*) FROM tb_retention_audit WHERE operation = 'DELETE'"));
    }

    /**
     * Keeping app/1.0 together with the missing app/9.0 fails with a FAILURE status naming
     * app/9.0. Since app/1.0 is left unkept, the keep list is applied all or nothing.
     */
    @Test
    void keepWithAMissingBundleChangesNothing() throws Exception {
        HostMain.Node node = startEnabled();
        var refused = call(node, "POST", "v1/bundle/retention/keep", ADMIN,
                "{\"keep\":[{\"bundle_name\":\"app\",\"bundle_version\":\"1.0\"},{\"bundle_name\":\"app\",\"bundle_version\":\"9.0\"}]}");
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("\"status\":\"FAILURE\"") && refused.body().contains("app/9.0"), refused.body());
        assertEquals(0, count("SELECT COUNT(*) FROM artifact_bundles WHERE keep = 1"));
    }

    /**
     * Turning on automatic cleanup schedules nothing while the switch is off. Enabling brings the
     * host to two jobs. A new cron pattern keeps two jobs but changes the token set, so the
     * retention job is replaced under a new token rather than altered. Switching off leaves one
     * job.
     */
    @Test
    void schedulerFollowsTheSwitchAndTheCronPattern() throws Exception {
        HostMain.Node node = start(settings());
        BundleRetentionCleanupSchedulerService scheduler = node.context().getBean(BundleRetentionCleanupSchedulerService.class);
        call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"automatic\":true}");
        assertFalse(scheduler.isScheduled());
        call(node, "POST", "v1/bundle/retention/config/enable", ADMIN, "{\"enable\":true}");
        assertTrue(scheduler.isScheduled());
        // The token snapshot taken before the cron change, used to show that a token changed.
        Set<String> scheduled = Set.copyOf(node.host().jobs.keySet());
        assertEquals(2, scheduled.size());

        call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"cron_pattern\":\"0 0 4 * * ?\"}");
        assertTrue(scheduler.isScheduled());
        assertEquals(2, node.host().jobs.size());
        assertNotEquals(scheduled, Set.copyOf(node.host().jobs.keySet()));

        call(node, "POST", "v1/bundle/retention/config/enable", ADMIN, "{\"enable\":false}");
        assertFalse(scheduler.isScheduled());
        assertEquals(1, node.host().jobs.size());
    }

    /**
     * Builds the scheduler service by hand over a host whose scheduleRetentionCleanup throws on
     * demand. Only the config service is borrowed from a started node. After one good schedule, a
     * failed reschedule leaves no job at all and isScheduled false, so the old job was cancelled
     * before the new one was asked for. The next update, with the host working again, schedules
     * exactly one job.
     */
    @Test
    void aFailedRescheduleLeavesNoJobUntilTheNextUpdateSchedulesOne() throws Exception {
        AtomicBoolean refuse = new AtomicBoolean();
        // This bridge belongs to no node, so its jobs map starts empty and holds only what this
        // scheduler adds.
        HostBridge host = new HostBridge(settings()) {
            @Override
            public String scheduleRetentionCleanup(String cron) {
                if (refuse.get()) {
                    throw new TargetBundleRetentionException("Scheduler unavailable");
                }
                return super.scheduleRetentionCleanup(cron);
            }
        };
        BundleRetentionCleanupSchedulerServiceImpl scheduler = new BundleRetentionCleanupSchedulerServiceImpl(host,
                start(settings()).context().getBean(BundleRetentionConfigService.class));
        BundleRetentionTogglingModel enabled = new BundleRetentionTogglingModel(true);
        scheduler.updateSchedulingConfig(new BundleRetentionConfigModel(true, 10, 365, "0 0 3 * * ?", 100), enabled);
        refuse.set(true);
        scheduler.updateSchedulingConfig(new BundleRetentionConfigModel(true, 10, 365, "0 0 4 * * ?", 100), enabled);
        assertFalse(scheduler.isScheduled());
        assertEquals(0, host.jobs.size());
        refuse.set(false);
        scheduler.updateSchedulingConfig(new BundleRetentionConfigModel(true, 10, 365, "0 0 4 * * ?", 100), enabled);
        assertTrue(scheduler.isScheduled());
        assertEquals(1, host.jobs.size());
        // This host is not among the started nodes, so stopNodes would not stop its executor.
        host.shutdown();
    }

    /**
     * The config keeps bundles newer than 30 days and the newest version of each name, and deletes
     * at most 2 per run. That leaves app/1.0, 2.0 and 3.0 past both limits. lib/1.0 is old but is
     * the only lib version, and app/4.0 is both new and newest. The first run removes the two
     * oldest, 1.0 and 2.0, leaving 3 rows. A second run straight after deletes nothing. Once the
     * stored last run time is reset to 0, a third run removes app/3.0, leaving app/4.0 and
     * lib/1.0.
     */
    @Test
    void backgroundCleanupDeletesOnlyBundlesPastBothLimitsCappedAndNotTwiceAMinute() throws Exception {
        HostMain.Node node = startEnabled();
        bundle(2, "app", "2.0", 50);
        bundle(3, "app", "3.0", 40);
        bundle(4, "app", "4.0", 1);
        bundle(5, "lib", "1.0", 100);
        call(node, "POST", "v1/bundle/retention/config", ADMIN, "{\"automatic\":true,\"max_days_to_keep\":30,"
                + "\"num_of_versions_to_keep_per_release_bundle\":1,\"max_deletions_per_background_run\":2}");
        DistributionHandlerBridgeToModule module = node.context().getBean(DistributionHandlerBridgeToModule.class);

        module.runCleanup();
        await(() -> count("SELECT COUNT(*) FROM artifact_bundles") == 3);
        assertEquals(0, count("SELECT COUNT(*) FROM artifact_bundles WHERE version IN ('1.0', '2.0') AND name = 'app'"));
        // _system_ is what the stub host writes as created_by when no user is signed in on the
        // thread. That is the case here, where the test calls runCleanup directly.
        await(() -> count("SELECT COUNT(*) FROM tb_actions WHERE created_by = '_system_'") == 2);

        module.runCleanup();
        Thread.sleep(300);
        assertEquals(1, count("SELECT COUNT(*) FROM artifact_bundles WHERE version = '3.0'"));

        node.context().getBean(BundleRetentionConfigService.class).updateLastCleanupRunTime(0);
        module.runCleanup();
        await(() -> count("SELECT COUNT(*) FROM artifact_bundles") == 2);
        assertEquals(1, count("SELECT COUNT(*) FROM artifact_bundles WHERE name = 'lib'"));
    }
}
