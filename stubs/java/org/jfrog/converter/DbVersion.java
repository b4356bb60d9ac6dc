// Stand-in for the host's schema converter library: one schema step.
package org.jfrog.converter;

public interface DbVersion {

    String version();

    String description();

    String systemVersion();

    DbConverter converter();
}
