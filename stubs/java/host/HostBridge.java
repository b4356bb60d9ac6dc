// Stand-in for the host program's side of the bridge: its settings, database, scheduler, sign-in,
// config store, bundle deletion and propagation to other nodes.
package host;

import com.jalrenor.distribution.handler.acl.SysConfig;
import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToModule;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.acl.model.ArtifactoryDetails;
import com.jalrenor.distribution.handler.acl.model.actions.TargetBundleActionsBaseModel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.client.AccessClient;
import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;
import org.jfrog.access.common.PermissionScope;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleAction;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.quartz.CronExpression;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.jfrog.converter.util.PreDefinedConditions.tableNotExists;

@Slf4j
public class HostBridge implements DistributionHandlerBridgeToArtifactory, SysConfig {
    static final String ADMIN_ROLE = "admin";
    static final String SYSTEM_USER = "_system_";

    private final Properties settings;
    private final DbType dbType;
    private final JdbcHelper jdbcHelper;
    private final AccessClient accessClient;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);
    /**
     * Scheduled jobs by token: the retention cleanups and the actions cleanup.
     */
    final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private DistributionHandlerBridgeToModule module;

    /**
     * Connects to the configured database and creates the host's tables when they are missing.
     */
    public HostBridge(Properties settings) throws Exception {
        this.settings = settings;
        String url = settings.getProperty("db.url");
        this.dbType = url.startsWith("jdbc:derby:") ? DbType.DERBY : DbType.POSTGRESQL;
        this.jdbcHelper = new JdbcHelper(url, settings.getProperty("db.user", ""), settings.getProperty("db.password", ""));
        new CommonScriptFileDbConverter("host_tables", tableNotExists("artifact_bundles")).convert(new DbDetails(dbType, jdbcHelper));
        this.accessClient = new AccessClient(new GrpcPlatformConfigClient(jdbcHelper));
        // Started now, so no worker thread inherits the sign-in of a request.
        scheduler.prestartAllCoreThreads();
    }

    void setModule(DistributionHandlerBridgeToModule module) {
        this.module = module;
    }

    void shutdown() {
        scheduler.shutdownNow();
    }

    @Override
    public String get(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }

    @Override
    public SysConfig getSysConfig() {
        return this;
    }

    @Override
    public String scheduleRetentionCleanup(String cron) {
        String token = UUID.randomUUID().toString();
        schedule(token, cron, () -> {
            if (module.isRetentionFeatureEnabled()) {
                module.runCleanup();
            }
        });
        return token;
    }

    @Override
    public void cancelScheduledRetentionCleanup(String token) {
        ScheduledFuture<?> job = jobs.remove(token);
        if (job == null) {
            throw new TargetBundleRetentionException("No scheduled retention cleanup with token " + token);
        }
        job.cancel(false);
    }

    @Override
    public void scheduleTargetBundleActionsCleanup(String cron) {
        schedule(UUID.randomUUID().toString(), cron, () -> module.runTargetBundleActionsCleanup());
    }

    private void schedule(String token, String cron, Runnable job) {
        try {
            CronExpression expression = new CronExpression(cron);
            jobs.put(token, scheduleNext(token, expression, job));
        } catch (ParseException e) {
            throw new TargetBundleRetentionException("Invalid cron expression " + cron, e);
        }
    }

    /**
     * Runs the job at the next fire time, then schedules the one after, while the token stands.
     */
    private ScheduledFuture<?> scheduleNext(String token, CronExpression cron, Runnable job) {
        Date now = new Date();
        Date next = cron.getNextValidTimeAfter(now);
        long delay = next == null ? Long.MAX_VALUE : next.getTime() - now.getTime();
        return scheduler.schedule(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                log.error("Scheduled job {} failed", token, e);
            }
            jobs.computeIfPresent(token, (key, done) -> scheduleNext(token, cron, job));
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public AccessClient getAccessClient() {
        return accessClient;
    }

    /**
     * Taken from a database sequence, so nodes that share the database never hand out one id twice.
     */
    @Override
    public long getNextDatabaseId() {
        String sql = dbType == DbType.DERBY ? "VALUES NEXT VALUE FOR host_ids" : "SELECT nextval('host_ids')";
        try (ResultSet row = jdbcHelper.executeSelect(sql)) {
            row.next();
            return row.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot take the next database id", e);
        }
    }

    @Override
    public DbType getDatabaseType() {
        return dbType;
    }

    @Override
    public JdbcHelper getJdbcHelper() {
        return jdbcHelper;
    }

    @Override
    public ArtifactoryDetails getArtifactoryDetails() {
        return new ArtifactoryDetails(settings.getProperty("service.version"), settings.getProperty("service.id"));
    }

    /**
     * Deletes the target bundle's row and, while the actions feature is on, records it for the
     * source service as deleted at the target.
     */
    @Override
    public void deleteTargetBundle(String bundleName, String bundleVersion) {
        try (ResultSet row = jdbcHelper.executeSelect("SELECT signature_checksum, source_service_id, storing_repo "
                + "FROM artifact_bundles WHERE name = ? AND version = ? AND type = 'TARGET'", bundleName, bundleVersion)) {
            if (!row.next()) {
                throw new TargetBundleRetentionException("No target bundle " + bundleName + "/" + bundleVersion);
            }
            jdbcHelper.executeUpdate("DELETE FROM artifact_bundles WHERE name = ? AND version = ? AND type = 'TARGET'",
                    bundleName, bundleVersion);
            if (module.isActionsFeatureEnabled()) {
                Authentication user = SecurityContextHolder.getContext().getAuthentication();
                module.writeBundleLocallyDeletedFromTarget(TargetBundleActionsBaseModel.builder()
                        .bundleName(bundleName)
                        .bundleVersion(bundleVersion)
                        .bundleSignatureChecksum(row.getString("signature_checksum"))
                        .sourceServiceId(row.getString("source_service_id"))
                        .storingRepo(row.getString("storing_repo"))
                        .action(TargetBundleAction.DELETE_AT_TARGET)
                        .createdBy(user == null ? SYSTEM_USER : user.getName())
                        .build());
            }
        } catch (SQLException e) {
            throw new TargetBundleRetentionException("Cannot delete target bundle " + bundleName + "/" + bundleVersion, e);
        }
    }

    @Override
    public void markTargetBundleKeep(String bundleName, String bundleVersion, boolean keep) {
        try {
            if (jdbcHelper.executeUpdate("UPDATE artifact_bundles SET keep = ? WHERE name = ? AND version = ? AND type = 'TARGET'",
                    keep ? 1 : 0, bundleName, bundleVersion) == 0) {
                throw new TargetBundleRetentionException("No target bundle " + bundleName + "/" + bundleVersion);
            }
        } catch (SQLException e) {
            throw new TargetBundleRetentionException("Cannot mark target bundle " + bundleName + "/" + bundleVersion, e);
        }
    }

    /**
     * POSTs the operation to each neighbour named in the settings (none by default), signed in as
     * the admin; a neighbour that can't be reached answers with an error text.
     */
    @Override
    public Map<String, String> propagateToNeighbours(String operationJson) {
        String credentials = settings.getProperty("admin.user") + ":" + settings.getProperty("admin.password");
        Map<String, String> answers = new LinkedHashMap<>();
        for (String neighbour : settings.getProperty("propagation.neighbours", "").trim().split("\\s+")) {
            if (neighbour.isEmpty()) {
                continue;
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(neighbour + "/" + HostPropagationEndpoint.PATH))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .POST(HttpRequest.BodyPublishers.ofString(operationJson))
                    .build();
            try {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                answers.put(neighbour, response.statusCode() == 200 ? response.body() : "Error: HTTP " + response.statusCode());
            } catch (IOException | InterruptedException e) {
                answers.put(neighbour, "Error: " + e);
            }
        }
        return answers;
    }

    /**
     * Whether the access token of the current request holds the scope.
     */
    @Override
    public boolean isGrantedByAccessToken(PermissionScope permissionScope) {
        Authentication user = SecurityContextHolder.getContext().getAuthentication();
        return user != null && user.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .filter(authority -> !ADMIN_ROLE.equals(authority))
                .anyMatch(scope -> PermissionScope.parse(scope).equals(permissionScope));
    }
}
