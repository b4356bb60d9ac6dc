// Stand-in for the host program's sign-in: HTTP Basic with the configured admin gives the role
// admin; a Bearer token gives its configured permission scopes and no role.
package host;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.SecurityContext;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Sets Spring's security context for the request, and Jersey's for the role checks.
 */
@Priority(Priorities.AUTHENTICATION)
public class HostSignIn implements ContainerRequestFilter, ContainerResponseFilter {
    private final Properties settings;

    public HostSignIn(Properties settings) {
        this.settings = settings;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        SecurityContextHolder.clearContext();
        Authentication user = signIn(request.getHeaderString(HttpHeaders.AUTHORIZATION));
        if (user == null) {
            return;
        }
        SecurityContextHolder.getContext().setAuthentication(user);
        Principal principal = user::getName;
        request.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return principal;
            }

            @Override
            public boolean isUserInRole(String role) {
                return user.getAuthorities().contains(new SimpleGrantedAuthority(role));
            }

            @Override
            public boolean isSecure() {
                // Gives false for every request in this stub, while the Jakarta REST contract has
                // isSecure report whether the request came over a secure channel such as HTTPS.
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                // Gives Basic even for a Bearer sign-in in this stub, while the Jakarta REST
                // contract has this report the scheme that actually authenticated the request.
                return SecurityContext.BASIC_AUTH;
            }
        });
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        SecurityContextHolder.clearContext();
    }

    private Authentication signIn(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            String admin = settings.getProperty("admin.user");
            return credentials.equals(admin + ":" + settings.getProperty("admin.password"))
                    ? new UsernamePasswordAuthenticationToken(admin, null, List.of(new SimpleGrantedAuthority(HostBridge.ADMIN_ROLE)))
                    : null;
        }
        if (authorization.startsWith("Bearer ")) {
            String scopes = settings.getProperty("token." + authorization.substring(7).trim());
            return scopes == null ? null : new UsernamePasswordAuthenticationToken("token", null,
                    Arrays.stream(scopes.trim().split("\\s+")).map(SimpleGrantedAuthority::new).toList());
        }
        return null;
    }
}
