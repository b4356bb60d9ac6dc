/*
 * Admin JAX-RS endpoints under ui or v1 that read and replace the bundle retention configuration
 * and read or set its enable flag, all through BundleRetentionConfigService. The update endpoint
 * receives the raw JSON text and parses it itself with a stricter mapper, so parse errors and
 * TargetBundleRetentionException from the service both become a 400 carrying the message as reason
 * phrase. None of these endpoints checks the enable flag, so the configuration stays editable
 * while retention is switched off.
 */
package com.jalrenor.distribution.handler.resource.retention;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.jalrenor.distribution.handler.acl.exception.TargetBundleRetentionException;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionConfigModel;
import com.jalrenor.distribution.handler.model.retention.BundleRetentionTogglingModel;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionConfigService;
import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;

import org.eclipse.jetty.http.HttpStatus;
import org.springframework.stereotype.Controller;

import static com.jalrenor.distribution.handler.toggle.BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION;

@Controller
@Path("{base: ui|v1}/bundle/retention/config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed("admin")
public class BundleRetentionConfigResource {
    private final BundleRetentionConfigService bundleRetentionConfigService;
    private final ObjectMapper objectMapper;

    @Inject
    public BundleRetentionConfigResource(@NonNull final BundleRetentionConfigService bundleRetentionConfigService) {
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        // Disabling scalar coercion makes Jackson reject mismatched scalar types, for example the
        // JSON string "30" for a numeric field, instead of converting them.
        this.objectMapper = JsonMapper.builder()
                .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
                .build();
    }

    @GET
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response getConfig() {
        return Response.ok().entity(bundleRetentionConfigService.getConfig()).build();
    }

    @POST
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response updateConfig(@NonNull final String modelJson) {
        BundleRetentionConfigModel model;
        try {
            // Parsing happens before the service call, so a malformed body never reaches
            // updateConfig.
            model = objectMapper.readValue(modelJson, BundleRetentionConfigModel.class);
            bundleRetentionConfigService.updateConfig(model);
        } catch (JsonProcessingException | TargetBundleRetentionException e) {
            return Response.status(HttpStatus.BAD_REQUEST_400, e.getMessage()).build();
        }
        // Reached only when parsing and the update both finished without one of the caught
        // exceptions; the 200 has no body.
        return Response.status(HttpStatus.OK_200).build();
    }

    @GET
    @Path("/enable")
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response getFeatureIsEnabled() {
        // Returns the service's enable model as the JSON body; this is the same value the
        // retention endpoints test before acting.
        return Response.ok().entity(bundleRetentionConfigService.getBundleRetentionEnable()).build();
    }

    @POST
    @Path("/enable")
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response setFeatureEnable(@NonNull final BundleRetentionTogglingModel model) {
        // Only the boolean from the model is passed on; the response is a bodiless 200.
        bundleRetentionConfigService.setBundleRetentionEnable(model.isEnable());
        return Response.ok().build();
    }
}
