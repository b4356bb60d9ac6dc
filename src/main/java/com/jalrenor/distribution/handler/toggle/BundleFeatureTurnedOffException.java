package com.jalrenor.distribution.handler.toggle;

import jakarta.ws.rs.NotFoundException;

import lombok.NonNull;

/**
 * To be interpreted as REST resource NOT FOUND
 */
public class BundleFeatureTurnedOffException extends NotFoundException {

    /**
     * Extends the JAX-RS NotFoundException so a turned-off feature answers HTTP 404.
     */
    public BundleFeatureTurnedOffException(@NonNull String message) {
        super(message);
    }

}
