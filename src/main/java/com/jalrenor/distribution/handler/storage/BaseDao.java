/*
 * Shared base for DAOs that reach the database through the Artifactory bridge. It picks the SQL
 * dialect's query factory from the database type the bridge reports.
 */
package com.jalrenor.distribution.handler.storage;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.storage.queries.QueryFactory;
import com.jalrenor.distribution.handler.storage.queries.QueryFactorySelector;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbType;

@Slf4j
public abstract class BaseDao {
    final DistributionHandlerBridgeToArtifactory bridgeToArtifactory;

    public BaseDao(@NonNull DistributionHandlerBridgeToArtifactory bridgeToArtifactory) {
        this.bridgeToArtifactory = bridgeToArtifactory;
    }

    @NonNull
    public QueryFactory getQueryFactory() {
        // The type is resolved on every call rather than cached, so each query is built for the
        // type the bridge reports at that moment.
        DbType dbType = this.bridgeToArtifactory.getDatabaseType();
        return QueryFactorySelector.getQueryFactory(dbType);
    }
}
