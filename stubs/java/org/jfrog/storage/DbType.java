// Stand-in for the host's storage library: the database types it names.
package org.jfrog.storage;

public enum DbType {
    DERBY, POSTGRESQL, ORACLE, MSSQL
}
