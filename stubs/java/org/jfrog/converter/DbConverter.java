// Stand-in for the host's schema converter library: what a schema step does.
package org.jfrog.converter;

import java.sql.SQLException;

public interface DbConverter {

    String description();

    /**
     * Runs the step when its condition holds on the database.
     */
    void convert(DbDetails dbDetails) throws DbConverterExecutionException, SQLException;
}
