/*
 * Reads the name of the current principal from the Spring Security context of the calling thread
 * and returns null when no authentication is set.
 */
package com.jalrenor.distribution.handler.service.authentication;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link AuthenticationService} that using spring security to extract the authenticated user.
 */
@Slf4j
@Service
public class AuthenticationServiceImpl implements AuthenticationService {

    @Override
    @Nullable
    public String getLoggedInUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication gives a null name rather than an exception, so callers must
        // handle null.
        return authentication == null ? null : authentication.getName();
    }
}
