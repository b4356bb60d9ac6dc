/*
 * Gives the node tests their shared fixture. On first use per test instance, settings() creates
 * one empty PostgreSQL database; each call then returns fresh settings pointing at it, with a
 * newly found free port, an admin account and two tokens. start() launches a node from such
 * settings and records it so stopNodes closes it after each test. call() sends a JSON request to a
 * node, bundle() inserts target bundle rows straight into the host table, and count() and await()
 * read the database to check results.
 */
package host;

import com.jalrenor.distribution.handler.TestDatabases;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts nodes the way HostMain does, on free ports over an empty PostgreSQL database, and calls them over HTTP.
 */
abstract class NodeTestBase {
    /**
     * Matches the admin.user and admin.password that settings() writes.
     */
    static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
    static final String SCRAPER = "Bearer scrape-token";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final List<HostMain.Node> nodes = new ArrayList<>();
    String databaseUrl;
    JdbcHelper db;

    Properties settings() throws Exception {
        // Only the first call per test instance creates a database, so every node started from
        // later settings shares it, as PropagationTest needs.
        if (databaseUrl == null) {
            databaseUrl = TestDatabases.emptyDatabaseUrl(DbType.POSTGRESQL);
            db = new JdbcHelper(databaseUrl, "root", "");
        }
        Properties settings = new Properties();
        // Binding port 0 lets the system choose an unused port. Only its number is kept, and the
        // socket closes at once so the node can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.setProperty("http.port", String.valueOf(socket.getLocalPort()));
        }
        settings.setProperty("db.url", databaseUrl);
        settings.setProperty("db.user", "root");
        settings.setProperty("admin.user", "admin");
        settings.setProperty("admin.password", "secret");
        // Each token.* entry pairs a bearer token with a scope. The two tokens carry different
        // scopes, which is how signInDecidesAccess tells them apart.
        settings.setProperty("token.scrape-token", "internal:distribution/actions/scrape:a");
        settings.setProperty("token.other-token", "internal:distribution/other:r");
        settings.setProperty("service.id", "test-service");
        settings.setProperty("service.version", "7.0.0");
        return settings;
    }

    HostMain.Node start(Properties settings) throws Exception {
        HostMain.Node node = HostMain.start(settings);
        nodes.add(node);
        return node;
    }

    @AfterEach
    void stopNodes() throws Exception {
        for (HostMain.Node node : nodes) {
            node.close();
        }
    }

    /**
     * Sends the request to localhost on the node's own server port. A null body sends no body, and
     * a null auth leaves out the Authorization header. The response body is read as text whatever
     * the status.
     */
    static HttpResponse<String> call(HostMain.Node node, String method, String path, String auth, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + node.server().getURI().getPort() + "/" + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (auth != null) {
            request.header("Authorization", auth);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Inserts a complete, unkept target bundle from source-1 with checksum sha-<id>. Both its
     * dates are set daysAgo days back; for example, 100 gives a bundle older than a 30-day limit.
     * Callers must pick distinct ids.
     */
    void bundle(long id, String name, String version, int daysAgo) throws Exception {
        long distributed = DateTime.now().minusDays(daysAgo).getMillis();
        db.executeUpdate("INSERT INTO artifact_bundles (id, name, version, date_created, date_distributed, type, status, storing_repo, "
                + "keep, signature_checksum, source_service_id) VALUES (?, ?, ?, ?, ?, 'TARGET', 'COMPLETE', 'release-bundles', 0, ?, ?)",
                id, name, version, distributed, distributed, "sha-" + id, "source-1");
    }

    int count(String sql, Object... args) throws Exception {
        return TestDatabases.count(db, sql, args);
    }

    /**
     * Polls every 50 ms and fails once 10 seconds pass. An exception from the condition ends the
     * test at once.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.call()) {
            if (System.nanoTime() > deadline) {
                fail("Condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
