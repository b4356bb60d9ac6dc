/*
 * Guards JAX-RS resources with an access-token permission scope declared by
 * DistributionAllowedPermissionScope on a resource method or its class. At deployment, configure
 * reads the annotation for each resource method, parses its value into a PermissionScope and
 * registers a PermissionScopeFilter for that method. On each request, the filter asks the bridge
 * whether the current access token grants the scope. If it does, the filter replaces the request's
 * SecurityContext with one that reports every role; if it does not, the filter either returns 403
 * or lets the request go on to role-based checks.
 */
package com.jalrenor.distribution.handler.security;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;

import jakarta.annotation.Priority;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.security.Principal;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.access.common.PermissionScope;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Provider
public class DistributionAllowedPermissionScopeDynamicFeature implements DynamicFeature {

    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;

    @Autowired
    public DistributionAllowedPermissionScopeDynamicFeature(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        // Resources with no annotation on either the method or its class get no filter here and
        // are left to other checks.
        DistributionAllowedPermissionScope allowedPermissionScope = getDistributionAllowedPermissionScope(resourceInfo);
        if (allowedPermissionScope == null) {
            return;
        }

        final PermissionScope permissionScope;
        try {
            permissionScope = PermissionScope.parse(allowedPermissionScope.value());
        } catch (Exception e) {
            log.error("Failed to parse permission scope: '{}'. {}", allowedPermissionScope.value(), e.getMessage());
            // Rethrowing makes an unparsable scope fail the configuration of this resource,
            // instead of returning with no filter registered and leaving the method without the
            // scope check.
            throw e;
        }

        // The abort flag is worked out once per resource method here, so the filter does no
        // reflection on each request.
        context.register(new PermissionScopeFilter(bridgeToArtifactory, permissionScope, isShouldAbortNotAuthorized(resourceInfo)));
    }

    private static boolean isShouldAbortNotAuthorized(@NonNull ResourceInfo resourceInfo) {
        return !resourceInfo.getResourceMethod().isAnnotationPresent(RolesAllowed.class) &&
                !resourceInfo.getResourceClass().isAnnotationPresent(RolesAllowed.class);
    }

    /**
     * Returns null when neither the method nor its class is annotated.
     */
    private static DistributionAllowedPermissionScope getDistributionAllowedPermissionScope(ResourceInfo resourceInfo) {
        //Method level annotation takes precedence over class level
        DistributionAllowedPermissionScope allowedPermissionScope = null;
        if (resourceInfo.getResourceMethod().isAnnotationPresent(DistributionAllowedPermissionScope.class)) {
            allowedPermissionScope = resourceInfo.getResourceMethod().getAnnotation(DistributionAllowedPermissionScope.class);
        } else if (resourceInfo.getResourceClass().isAnnotationPresent(DistributionAllowedPermissionScope.class)) {
            allowedPermissionScope = resourceInfo.getResourceClass().getAnnotation(DistributionAllowedPermissionScope.class);
        }
        return allowedPermissionScope;
    }

    /**
     * Priority 1900 is below the standard JAX-RS authorization priority of 2000, so this filter
     * runs first and the SecurityContext it sets is the one later role checks see.
     */
    @Priority(1900)
    static class PermissionScopeFilter implements ContainerRequestFilter {

        public static final String SYSTEM_USER = "_system_";
        private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;
        private final PermissionScope permissionScope;
        private final boolean shouldAbortNotAuthorized;


        PermissionScopeFilter(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory,
                              @NonNull PermissionScope permissionScope, boolean shouldAbortNotAuthorized) {
            this.bridgeToArtifactory = bridgeToArtifactory;
            this.permissionScope = permissionScope;
            this.shouldAbortNotAuthorized = shouldAbortNotAuthorized;
        }

        @Override
        public void filter(@NonNull ContainerRequestContext requestContext) throws IOException {
            if (isPermissionGranted()) {
                // Swapping in AllRolesAuthenticator makes every later isUserInRole call succeed,
                // so a granted scope satisfies any @RolesAllowed on the resource.
                requestContext.setSecurityContext(new AllRolesAuthenticator(getCurrentUsername()));
            } else if (shouldAbortNotAuthorized) {
                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
            }
        }

        private boolean isPermissionGranted() {
            return bridgeToArtifactory.isGrantedByAccessToken(permissionScope);
        }

        @NonNull
        public String getCurrentUsername() {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Spring's Authentication is a Principal, so its name is used directly; with no
            // authentication in the current thread's context, the name falls back to SYSTEM_USER.
            return Optional.ofNullable(authentication).map(Principal::getName).orElse(SYSTEM_USER);
        }
    }

    static class AllRolesAuthenticator implements SecurityContext {

        private final Principal principal;

        AllRolesAuthenticator(@NonNull String name) {
            this.principal = () -> name;
        }

        @Override
        public Principal getUserPrincipal() {
            return principal;
        }

        @Override
        public boolean isUserInRole(@NonNull String role) {
            return true;
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        @Override
        public String getAuthenticationScheme() {
            return SecurityContext.BASIC_AUTH;
        }
    }
}
