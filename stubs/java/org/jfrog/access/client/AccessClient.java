// Stand-in for the host's access client: hands out the platform config store.
package org.jfrog.access.client;

import org.jfrog.access.client.platformconfig.GrpcPlatformConfigClient;

public class AccessClient {
    private final GrpcPlatformConfigClient platformConfigClient;

    public AccessClient(GrpcPlatformConfigClient platformConfigClient) {
        this.platformConfigClient = platformConfigClient;
    }

    public GrpcPlatformConfigClient cachedGrpcPlatformConfigs() {
        return platformConfigClient;
    }
}
