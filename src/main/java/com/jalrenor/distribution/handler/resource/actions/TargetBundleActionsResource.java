/*
 * Admin-only JAX-RS endpoints that let a caller page through bundles flagged for deletion at a
 * target and then acknowledge them. Both endpoints delegate to TargetBundleActionsService and turn
 * any IllegalArgumentException, whether raised here or by the service, into a 400 whose text goes
 * in the status reason phrase rather than the body. The listing endpoint expects a
 * source_service_id, and acknowledging takes a request model built from the JSON body.
 */
package com.jalrenor.distribution.handler.resource.actions;

import com.jalrenor.distribution.handler.security.DistributionAllowedPermissionScope;
import com.jalrenor.distribution.handler.service.actions.TargetBundleActionsService;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;

import jakarta.annotation.Nullable;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpStatus;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionAcknowledgeRequestModel;
import org.jfrog.model.api.distribution.handler.actions.TargetBundleActionsPageModel;
import org.springframework.stereotype.Controller;

import static com.jalrenor.distribution.handler.toggle.BundleFeature.TARGET_BUNDLE_ACTIONS;
import static com.jalrenor.distribution.handler.toggle.BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION;
import static org.jfrog.model.api.distribution.handler.actions.TargetBundleAction.DELETE_AT_TARGET;

@Slf4j
@Controller
@Path("v1/bundle/action")
@RolesAllowed("admin")
@DistributionAllowedPermissionScope("internal:distribution/actions/scrape:a")
public class TargetBundleActionsResource {
    private static final String DEFAULT_LIMIT = "200";
    private static final String INVALID_SOURCE_SERVICE_ID_ERR_MSG = "source_service_id must have a non-empty value";
    private final TargetBundleActionsService targetBundleActionsService;

    public TargetBundleActionsResource(@NonNull TargetBundleActionsService targetBundleActionsService) {
        this.targetBundleActionsService = targetBundleActionsService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deleted")
    @BundleFeatureToggle(feature = TARGET_BUNDLE_ACTIONS, turnedOffBehaviour = THROW_EXCEPTION)
    public Response getTargetBundleActions(
            @Nullable @QueryParam("source_service_id") String sourceServiceId,
            @QueryParam("limit") @DefaultValue(DEFAULT_LIMIT) final int limit) {
        // A null or empty source_service_id is thrown here on purpose so it lands in the catch
        // below and gets the same 400 response as an argument error raised by the service.
        try {
            if (StringUtils.isEmpty(sourceServiceId)) {
                throw new IllegalArgumentException(INVALID_SOURCE_SERVICE_ID_ERR_MSG);
            }
            // Only the DELETE_AT_TARGET action is ever requested here; the page model from the
            // service is serialized as the JSON body.
            TargetBundleActionsPageModel targetBundleActionPage = targetBundleActionsService.getTargetBundles(DELETE_AT_TARGET,
                    sourceServiceId,
                    limit);
            return Response.ok(targetBundleActionPage).build();
        } catch (IllegalArgumentException e) {
            return Response.status(HttpStatus.BAD_REQUEST_400, e.getMessage()).build();
        }
    }

    @POST
    @Path("/acknowledge")
    @BundleFeatureToggle(feature = TARGET_BUNDLE_ACTIONS, turnedOffBehaviour = THROW_EXCEPTION)
    public Response acknowledgeTargetBundleActions(@NonNull final TargetBundleActionAcknowledgeRequestModel requestModel) {
        try {
            // Success returns 200 with no body; only IllegalArgumentException is mapped to 400,
            // and any other exception propagates.
            targetBundleActionsService.acknowledgeTargetBundleActions(requestModel);
            return Response.ok().build();
        } catch (IllegalArgumentException e) {
            return Response.status(HttpStatus.BAD_REQUEST_400, e.getMessage()).build();
        }
    }
}
