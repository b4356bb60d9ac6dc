/*
 * Runs the Distribution Handler schema conversions against the database reached through the
 * Artifactory bridge. It reads the JDBC helper, database type, Artifactory version and service id
 * from the bridge. It takes every DistributionHandlerDbVersion entry as the known list and the
 * SEQ_SYNC entries as the ones to run, then passes both to DbConverterUtil.calculateAndExecute.
 * Converter and SQL failures are logged and rethrown wrapped in
 * DistributionHandlerDbConversionException.
 */
package com.jalrenor.distribution.handler.storage.conversion;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.acl.exception.DistributionHandlerDbConversionException;
import com.jalrenor.distribution.handler.acl.model.ArtifactoryDetails;

import java.sql.SQLException;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.converter.DbConverterExecutionException;
import org.jfrog.converter.DbDetails;
import org.jfrog.converter.DbVersion;
import org.jfrog.converter.model.ConverterExecutionType;
import org.jfrog.converter.util.DbConverterUtil;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DistributionHandlerDbConvertor implements DbConvertor {

    /**
     * This is the only source of database access and Artifactory details, and each convert call
     * asks it afresh rather than caching the values.
     */
    private final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;

    @Autowired
    public DistributionHandlerDbConvertor(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @Override
    public void convert() {

        try {
            // get all the relevant info on database
            JdbcHelper jdbcHelper = bridgeToArtifactory.getJdbcHelper();
            DbType databaseType = bridgeToArtifactory.getDatabaseType();
            ArtifactoryDetails artifactoryDetails = bridgeToArtifactory.getArtifactoryDetails();
            String artifactoryVersion = artifactoryDetails.getVersion();
            String serverId = artifactoryDetails.getServiceId();

            // calculate and execute relevant converters
            log.info("Starting Distribution Handler DB conversion...");
            // The full list is passed next to the filtered one. Every entry is currently SEQ_SYNC,
            // so both arrays hold the same six versions in declaration order.
            DbVersion[] allDistributionHandlerDbVersions = DistributionHandlerDbVersion.values();
            DbVersion[] distributionHandlerDbVersionsToExec =
                    DistributionHandlerDbVersion.getByTypes(ConverterExecutionType.SEQ_SYNC);

            DbConverterUtil.calculateAndExecute(new DbDetails(databaseType, jdbcHelper),
                    allDistributionHandlerDbVersions, distributionHandlerDbVersionsToExec,
                    artifactoryVersion, serverId);
            log.info("Completed Distribution Handler DB conversion.");
        } catch (DbConverterExecutionException | SQLException e) {
            // The original message is appended and the cause is kept on the wrapped exception. A
            // cause with no message makes the text end in "null".
            String errorMessage = "Failed Distribution Handler DB conversion. " + e.getMessage();
            log.error(errorMessage);
            throw new DistributionHandlerDbConversionException(errorMessage, e);
        }
    }
}
