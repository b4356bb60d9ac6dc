/*
 * Names of tables, columns, a primary key and an index in the handler's database schema, plus the
 * bundle version column size. The private constructor prevents instances.
 */
package com.jalrenor.distribution.handler.storage;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class DistributionHandlerDbConstants {

    public static final String RETENTION_AUDIT_TABLE_NAME = "tb_retention_audit";

    public static final String RETENTION_AUDIT_TABLE_PK_NAME = "tb_retention_audit_pk";

    public static final String RETENTION_AUDIT_TABLE_NAME_VERSION_INDEX = "tbr_bundle_idx";

    public static final String BUNDLE_NAME_COLUMN = "bundle_name";

    public static final String BUNDLE_VERSION_COLUMN = "bundle_version";

    /**
     * Declared size of the bundle_version column.
     */
    public static final int BUNDLE_VERSION_COLUMN_SIZE = 255;

    public static final String ACTIONS_TABLE_NAME = "tb_actions";

    public static final String STORING_REPOSITORY_COLUMN = "storing_repository";

}
