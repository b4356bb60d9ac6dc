/*
 * Lists the ordered schema conversions for the retention audit table and the actions table. Each
 * one pairs an execution type with a script-file converter guarded by a schema condition. Each
 * constant's name serves as its version string, and its description comes from the converter.
 * getByTypes filters the constants by execution type and returns them in declaration order, which
 * DistributionHandlerDbConvertor passes to the conversion runner.
 */
package com.jalrenor.distribution.handler.storage.conversion;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverter;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.predefined.CommonScriptFileDbConverter;

import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.ACTIONS_TABLE_NAME;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.BUNDLE_NAME_COLUMN;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.BUNDLE_VERSION_COLUMN;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.BUNDLE_VERSION_COLUMN_SIZE;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.RETENTION_AUDIT_TABLE_NAME;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.RETENTION_AUDIT_TABLE_NAME_VERSION_INDEX;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.RETENTION_AUDIT_TABLE_PK_NAME;
import static com.jalrenor.distribution.handler.storage.DistributionHandlerDbConstants.STORING_REPOSITORY_COLUMN;
import static java.util.Comparator.comparing;
import static org.jfrog.converter.model.ConverterExecutionType.SEQ_SYNC;
import static org.jfrog.converter.util.PreDefinedConditions.columnNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.columnSizeNotMatch;
import static org.jfrog.converter.util.PreDefinedConditions.indexExists;
import static org.jfrog.converter.util.PreDefinedConditions.primaryKeyNotExists;
import static org.jfrog.converter.util.PreDefinedConditions.tableNotExists;

@Slf4j
@RequiredArgsConstructor
public enum DistributionHandlerDbVersion implements DbVersion {

    // == Target Bundle Retention conversions
    TBR_V001(SEQ_SYNC, new CommonScriptFileDbConverter(
            "target_bundle_retention_audit",
            tableNotExists(RETENTION_AUDIT_TABLE_NAME))),

    /**
     * Follows TBR_V001 in the sequence. Its condition checks for the named primary key on the
     * audit table, so the script is skipped once that key is present.
     */
    TBR_V002(SEQ_SYNC, new CommonScriptFileDbConverter(
            "tbr_audit_table_add_primary_key",
            primaryKeyNotExists(RETENTION_AUDIT_TABLE_NAME, RETENTION_AUDIT_TABLE_PK_NAME))),

    /**
     * Unlike its neighbours, this condition is satisfied when the index exists, matching a script
     * whose name says it drops the index. The index is identified by table, name and its two
     * columns.
     */
    TBR_V003(SEQ_SYNC, new CommonScriptFileDbConverter(
            "tbr_audit_table_drop_name_version_index",
            indexExists(RETENTION_AUDIT_TABLE_NAME, RETENTION_AUDIT_TABLE_NAME_VERSION_INDEX, List.of(BUNDLE_NAME_COLUMN, BUNDLE_VERSION_COLUMN)))),

    // == Distribution Handler conversions
    DH_V001(SEQ_SYNC, new CommonScriptFileDbConverter(
            "target_bundle_actions",
            tableNotExists(ACTIONS_TABLE_NAME))),

    /**
     * Placed after DH_V001, so the column step comes after the table-creation step in the ordered
     * array.
     */
    DH_V002(SEQ_SYNC, new CommonScriptFileDbConverter(
            "tb_actions_add_column_storing_repository",
            columnNotExists(ACTIONS_TABLE_NAME, STORING_REPOSITORY_COLUMN))),

    /**
     * The condition compares the bundle_version column size against BUNDLE_VERSION_COLUMN_SIZE.
     */
    DH_V003(SEQ_SYNC, new CommonScriptFileDbConverter(
            "tb_actions_alter_column_bundle_version_size",
            columnSizeNotMatch(ACTIONS_TABLE_NAME, BUNDLE_VERSION_COLUMN, BUNDLE_VERSION_COLUMN_SIZE))),
    /**
     * Ends the constant list. getByTypes returns constants by ordinal, so inserting or reordering
     * entries here changes the order of the array handed to the runner.
     */
    ;

    private final ConverterExecutionType type;
    private final DbConverter converter;

    @Override
    public String version() {
        // The constant name, such as "TBR_V002", is the version string, so renaming a constant
        // changes the version reported for that conversion.
        return name();
    }

    @Override
    public String description() {
        return converter.description();
    }

    public ConverterExecutionType type() {
        return type;
    }

    public DbConverter converter() {
        return converter;
    }

    @Override
    public String systemVersion() {
        return "";
    }

    @NonNull
    public static DbVersion[] getByTypes(@NonNull ConverterExecutionType... execTypes) {
        // Set.of rejects duplicate or null arguments, so passing the same type twice throws
        // IllegalArgumentException instead of being merged. No arguments gives an empty set and an
        // empty result.
        Set<ConverterExecutionType> uniqueExecTypes = Set.of(execTypes);
        // values() is already in ordinal order, so the sort keeps declaration order. Asking for
        // SEQ_SYNC returns all six constants.
        return Stream.of(values())
                .filter(version -> uniqueExecTypes.contains(version.type()))
                .sorted(comparing(Enum::ordinal))
                .toArray(DbVersion[]::new);
    }
}
