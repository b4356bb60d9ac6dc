/*
 * Starts two nodes on one database, each naming the other as its neighbour, and checks that
 * enabling retention on the sender reaches the receiver's scheduler. The sender's neighbour list
 * also holds a URL with nothing listening, so propagation must carry on past it. Calling
 * propagateToNeighbours directly then shows the receiver's answer to a reschedule, naming the
 * running job and the stored cron pattern, and its refusal of an unknown operation.
 */
package host;

import com.jalrenor.distribution.handler.service.retention.BundleRetentionCleanupSchedulerService;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two started nodes that share one database, each naming the other as its neighbour.
 */
class PropagationTest extends NodeTestBase {

    @Test
    void enablingOnOneNodeSchedulesTheCleanupOnTheOther() throws Exception {
        Properties first = settings();
        Properties second = settings();
        String unreachable;
        // The socket closes right away, leaving nothing listening on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://localhost:" + socket.getLocalPort();
        }
        String secondUrl = "http://localhost:" + second.getProperty("http.port");
        first.setProperty("propagation.neighbours", secondUrl + " " + unreachable);
        second.setProperty("propagation.neighbours", "http://localhost:" + first.getProperty("http.port"));
        HostMain.Node sender = start(first);
        HostMain.Node receiver = start(second);
        BundleRetentionCleanupSchedulerService receiverScheduler = receiver.context().getBean(BundleRetentionCleanupSchedulerService.class);

        assertEquals(200, call(sender, "POST", "v1/bundle/retention/config", ADMIN, "{\"automatic\":true,\"cron_pattern\":\"0 0 5 * * ?\"}").statusCode());
        // Turning on automatic cleanup on the sender schedules nothing on the receiver while the
        // switch is off.
        assertFalse(receiverScheduler.isScheduled());
        assertEquals(200, call(sender, "POST", "v1/bundle/retention/config/enable", ADMIN, "{\"enable\":true}").statusCode());
        // The receiver schedules its job from the cron pattern the sender stored in the shared
        // database.
        assertTrue(receiverScheduler.isScheduled());

        Map<String, String> answers = sender.host().propagateToNeighbours("{\"operation\":\"RescheduleRetentionCleanupJob\"}");
        assertEquals("{\"success\":true,\"message\":\"Cleanup job status: running. Cron pattern: 0 0 5 * * ?\"}", answers.get(secondUrl));

        assertEquals("{\"success\":false,\"message\":\"Cannot recognize operation model [{\\\"operation\\\":\\\"Unknown\\\"}]\"}",
                sender.host().propagateToNeighbours("{\"operation\":\"Unknown\"}").get(secondUrl));
    }
}
