// Stand-in for the host's schema converter library: the database a conversion runs on.
package org.jfrog.converter;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

public record DbDetails(DbType dbType, JdbcHelper jdbcHelper) {
}
