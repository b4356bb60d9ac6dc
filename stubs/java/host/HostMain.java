// Stand-in for the host program: loads the module into a Spring context over the host's bridge,
// starts it and serves its resources with Jersey on Jetty.
package host;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToModule;
import com.jalrenor.distribution.handler.resource.actions.TargetBundleActionsResource;
import com.jalrenor.distribution.handler.resource.retention.BundleRetentionConfigResource;
import com.jalrenor.distribution.handler.resource.retention.BundleRetentionResource;
import com.jalrenor.distribution.handler.security.DistributionAllowedPermissionScopeDynamicFeature;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jetty.JettyHttpContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class HostMain {

    private HostMain() {
    }

    /**
     * @param args the settings file (Java properties), stubs/host.properties when none is given.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/host.properties"))) {
            settings.load(reader);
        }
        start(settings);
    }

    /**
     * A started node: the module's context, the HTTP server and the host's bridge.
     */
    public record Node(AnnotationConfigApplicationContext context, Server server, HostBridge host) implements AutoCloseable {
        @Override
        public void close() throws Exception {
            server.stop();
            host.shutdown();
            context.close();
        }
    }

    public static Node start(Properties settings) throws Exception {
        // Threads that a request starts (the module's @Async work) keep the request's user.
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
        HostBridge host = new HostBridge(settings);

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(DistributionHandlerBridgeToArtifactory.class, () -> host);
        context.registerBean(DefaultAdvisorAutoProxyCreator.class);
        context.registerBean(HostPropagationEndpoint.class);
        context.scan("com.jalrenor.distribution.handler");
        context.refresh();

        DistributionHandlerBridgeToModule module = context.getBean(DistributionHandlerBridgeToModule.class);
        host.setModule(module);
        module.onContextCreated();

        ResourceConfig resources = new ResourceConfig(BundleRetentionResource.class, BundleRetentionConfigResource.class,
                TargetBundleActionsResource.class, HostPropagationEndpoint.class,
                DistributionAllowedPermissionScopeDynamicFeature.class, RolesAllowedDynamicFeature.class, JacksonFeature.class)
                .register(new HostSignIn(settings))
                .property("contextConfig", context);
        Server server = JettyHttpContainerFactory.createServer(
                URI.create("http://localhost:" + settings.getProperty("http.port", "8080") + "/"), resources);
        return new Node(context, server, host);
    }
}
