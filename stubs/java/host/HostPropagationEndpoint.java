// Stand-in for the host program's node-to-node endpoint: hands an operation propagated by another
// node to the module and returns the module's answer.
package host;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToModule;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Controller;

@Controller
@Path(HostPropagationEndpoint.PATH)
@RolesAllowed(HostBridge.ADMIN_ROLE)
public class HostPropagationEndpoint {
    static final String PATH = "host/propagate";

    private final DistributionHandlerBridgeToModule module;

    public HostPropagationEndpoint(DistributionHandlerBridgeToModule module) {
        this.module = module;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String onPropagated(String operationJson) {
        return module.onPropagated(operationJson);
    }
}
