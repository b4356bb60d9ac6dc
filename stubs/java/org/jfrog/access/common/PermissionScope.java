// Stand-in for the host's access library: a permission scope of an access token, type:resource:actions.
package org.jfrog.access.common;

public record PermissionScope(String type, String resource, String actions) {

    /**
     * @throws IllegalArgumentException when the scope is not three non-blank parts joined by ':'.
     */
    public static PermissionScope parse(String scope) {
        String[] parts = scope.split(":", -1);
        if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
            throw new IllegalArgumentException("Malformed permission scope: " + scope);
        }
        return new PermissionScope(parts[0], parts[1], parts[2]);
    }
}
