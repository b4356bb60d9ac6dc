// Stand-in for the host's schema converter library: runs schema steps in order.
package org.jfrog.converter.util;

import java.sql.SQLException;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;

public final class DbConverterUtil {

    private DbConverterUtil() {
    }

    /**
     * Runs each step of versionsToExecute in the given order; each runs only when its condition
     * holds on the database.
     */
    public static void calculateAndExecute(DbDetails dbDetails, DbVersion[] allVersions, DbVersion[] versionsToExecute,
                                           String hostVersion, String serviceId)
            throws DbConverterExecutionException, SQLException {
        for (DbVersion version : versionsToExecute) {
            version.converter().convert(dbDetails);
        }
    }
}
