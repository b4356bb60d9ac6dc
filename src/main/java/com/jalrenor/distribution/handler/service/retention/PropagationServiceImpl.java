/*
 * Forwards a retention operation to neighbouring nodes. The model is serialized to JSON by
 * PropagationUtils and handed to the Artifactory bridge. The returned per-node results are only
 * logged, not returned or checked, so a failing node does not raise an error here.
 */
package com.jalrenor.distribution.handler.service.retention;

import com.jalrenor.distribution.handler.acl.bridge.DistributionHandlerBridgeToArtifactory;
import com.jalrenor.distribution.handler.model.retention.BaseRetentionPropagationOperationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionPropagationOperation;
import com.jalrenor.distribution.handler.utils.retention.PropagationUtils;

import java.util.Map;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PropagationServiceImpl implements PropagationService {

    private final DistributionHandlerBridgeToArtifactory bridge;

    @Autowired
    public PropagationServiceImpl(
            @NonNull final DistributionHandlerBridgeToArtifactory bridge){

        this.bridge = bridge;
    }

    @Override
    public <M extends BaseRetentionPropagationOperationModel> void propagateOperation(@NonNull final M model) {

        // The operation is read only to name it in the log line.
        RetentionPropagationOperation operation = model.getOperation();

        // Propagate command and process results
        Map<String, String> resultMap = this.bridge.propagateToNeighbours(PropagationUtils.toJson(model));
        // Takes the map size as the node count, with one entry per node and the node as key. An
        // empty result map logs zero nodes and then nothing more.
        log.info("Target bundle retention operation %s propagated to %d nodes.".formatted(operation.name(), resultMap.size()));
        resultMap.forEach((key, value) -> log.info(("Target bundle retention operation results. " +
                "Node: [%s] Result: [%s]").formatted(key, value)));
    }
}
