package com.jalrenor.distribution.handler.acl.model;

import lombok.Value;

/**
 * The host's version and service id.
 */
@Value
public class ArtifactoryDetails {
    String version;
    String serviceId;
}
