// Stand-in for the host's access client: a model kept in the platform config store.
package org.jfrog.access.client.platformconfig;

public interface ConfigurationModel {
}
