package com.jalrenor.distribution.handler.service.authentication;

import jakarta.annotation.Nullable;

/**
 * A service that contains authentication related functionalities.
 */
public interface AuthenticationService {

    /**
     * @return The authenticated user.
     */
    @Nullable
    String getLoggedInUser();
}
