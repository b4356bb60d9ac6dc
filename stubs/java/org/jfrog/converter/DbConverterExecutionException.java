// Stand-in for the host's schema converter library: a step that could not run.
package org.jfrog.converter;

public class DbConverterExecutionException extends Exception {

    public DbConverterExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
