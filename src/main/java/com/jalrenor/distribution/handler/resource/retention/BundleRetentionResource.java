/*
 * Each retention operation on target bundles here follows the same order: read the enable flag
 * through BundleRetentionConfigService and answer 405 when it is off, reject plainly bad input
 * with 400, then delegate to BundleRetentionService or BundleRetentionAuditService. Paging and
 * sorting arrive as query parameters with defaults from the constants below, while bundle
 * selections come in the JSON body. Service-side failures surface either as a 400 built from an
 * IllegalArgumentException or as the status and model returned by the service.
 */
package com.jalrenor.distribution.handler.resource.retention;

import com.jalrenor.distribution.handler.model.retention.RetentionBundleAuditPageModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleDeleteValidationModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleKeepModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleModifyKeepResultModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundlePageRequestModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundlePageResponseModel;
import com.jalrenor.distribution.handler.model.retention.RetentionBundleV1IdentifierModel;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionAuditService;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionConfigService;
import com.jalrenor.distribution.handler.service.retention.BundleRetentionService;
import com.jalrenor.distribution.handler.toggle.BundleFeature;
import com.jalrenor.distribution.handler.toggle.BundleFeatureToggle;
import com.jalrenor.distribution.handler.utils.ValidationUtils;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.http.HttpStatus;
import org.springframework.stereotype.Controller;

import static com.jalrenor.distribution.handler.model.retention.RetentionBundleModifyKeepResultModel.createSuccessful;
import static com.jalrenor.distribution.handler.toggle.BundleFeatureToggle.TurnedOffBehaviour.THROW_EXCEPTION;

/**
 * REST API to manage the retention of bundles on the target:
 * view a report of the target bundles, view the retention audit,
 * delete bundles on the target and update their "keep" flag.
 */

@Slf4j
@Controller
@Path("{base: ui|v1}/bundle/retention")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RolesAllowed("admin")
public class BundleRetentionResource {
    public static final String DEFAULT_OFFSET = "0";
    public static final String DEFAULT_LIMIT = "100";
    /**
     * The audit defaults to newest entries first by creation time, whereas the report defaults to
     * oldest distribution time first.
     */
    private static final String DEFAULT_AUDIT_ORDER_BY = "created";
    private static final String DEFAULT_AUDIT_DIRECTION = "desc";
    public static final String DEFAULT_REPORT_ORDER_BY = "distribution_time";
    public static final String DEFAULT_REPORT_DIRECTION = "asc";
    /**
     * Report pattern handed to the service when the caller sends none.
     */
    public static final String DEFAULT_REPORT_PATTERN = "*";
    /**
     * Body text of the 400 returned when the delete list is empty.
     */
    public static final String EMPTY_REQUEST_BODY_ERROR_MESSAGE =
            "No target bundles sent as part of the request's body";

    private final BundleRetentionConfigService bundleRetentionConfigService;
    private final BundleRetentionService bundleRetentionService;
    private final BundleRetentionAuditService auditService;

    @Inject
    public BundleRetentionResource(
            @NonNull final BundleRetentionConfigService bundleRetentionConfigService,
            @NonNull final BundleRetentionService bundleRetentionService,
            @NonNull final BundleRetentionAuditService auditService) {
        this.bundleRetentionConfigService = bundleRetentionConfigService;
        this.bundleRetentionService = bundleRetentionService;
        this.auditService = auditService;
    }

    @POST
    @Path("/report")
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response getRetentionReport(
            @QueryParam("offset") @DefaultValue(DEFAULT_OFFSET) final int offset,
            @QueryParam("limit") @DefaultValue(DEFAULT_LIMIT) final int limit,
            @QueryParam("order_by") @DefaultValue(DEFAULT_REPORT_ORDER_BY) @NonNull final String orderBy,
            @QueryParam("direction") @DefaultValue(DEFAULT_REPORT_DIRECTION) @NonNull final String direction,
            @QueryParam("pattern") @DefaultValue(DEFAULT_REPORT_PATTERN) @NonNull final String pattern,
            @NonNull final RetentionBundlePageRequestModel requestModel) {
        // Checked first, so with retention off a request with bad sort values or an empty list
        // still gets 405, not 400.
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HttpStatus.METHOD_NOT_ALLOWED_405).build();
        }

        try {
            // The body model and the pattern, paging and sort values go to the service unchanged;
            // an IllegalArgumentException from it is logged with its stack trace and returned as a
            // 400 with the message as reason phrase.
            final RetentionBundlePageResponseModel report = bundleRetentionService.getRetentionReport(requestModel,
                    pattern,
                    offset,
                    limit,
                    orderBy,
                    direction);
            return Response.ok().entity(report).build();
        } catch (IllegalArgumentException e) {
            log.error("Illegal arguments", e);
            return Response.status(HttpStatus.BAD_REQUEST_400, e.getMessage()).build();
        }
    }

    @GET
    @Path("/audit")
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response getRetentionAudit(@QueryParam("offset") @DefaultValue(DEFAULT_OFFSET) int offset,
                                      @QueryParam("limit") @DefaultValue(DEFAULT_LIMIT) int limit,
                                      @QueryParam("order_by") @DefaultValue(DEFAULT_AUDIT_ORDER_BY) @NonNull String orderBy,
                                      @QueryParam("direction") @DefaultValue(DEFAULT_AUDIT_DIRECTION) @NonNull String direction) {
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HttpStatus.METHOD_NOT_ALLOWED_405).build();
        }

        try {
            // Same flow as the report, but the audit page takes no body filter and its failures
            // are not logged.
            final RetentionBundleAuditPageModel audit = auditService.getAuditPageModel(
                    offset,
                    limit,
                    orderBy,
                    direction);
            return Response.ok(audit).build();
        } catch (IllegalArgumentException e) {
            return Response.status(HttpStatus.BAD_REQUEST_400, e.getMessage()).build();
        }
    }

    @POST
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @Path("/delete")
    @NonNull
    public Response delete(
            @NonNull final List<RetentionBundleV1IdentifierModel> deleteList,
            @QueryParam("dryRun") @DefaultValue("false") boolean dryRun) {
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HttpStatus.METHOD_NOT_ALLOWED_405).build();
        }

        // An empty list is refused before either service call, so neither validation nor deletion
        // runs.
        if (deleteList.isEmpty()) {
            return Response.status(HttpStatus.BAD_REQUEST_400).entity(EMPTY_REQUEST_BODY_ERROR_MESSAGE).build();
        }

        // dryRun=true only runs validate; otherwise deleteVersions is called. Both return the same
        // validation model, so the response handling below is shared.
        RetentionBundleDeleteValidationModel validationModel =
                dryRun ? bundleRetentionService.validate(deleteList)
                        : bundleRetentionService.deleteVersions(deleteList);

        // On success the status comes from the model and the body stays empty.
        if (validationModel.validationSucceeded()) {
            log.info("Bundles validation before deletion succeeded.");
            return Response.status(validationModel.httpStatus()).build();
        }
        log.error("Bundles validation before deletion failed, skipping deletion.");
        // On failure the whole validation model is returned as the body with its own status, so
        // the caller can see what blocked the deletion.
        return Response.status(validationModel.httpStatus()).entity(validationModel).build();
    }

    @POST
    @Path("/keep")
    @BundleFeatureToggle(feature = BundleFeature.RETENTION, turnedOffBehaviour = THROW_EXCEPTION)
    @NonNull
    public Response setKeep(@NonNull final RetentionBundleKeepModel model) {
        if (!bundleRetentionConfigService.getBundleRetentionEnable().isEnable()) {
            return Response.status(HttpStatus.METHOD_NOT_ALLOWED_405).build();
        }

        // A bundle listed in both keep and unkeep is contradictory and is refused with 400 before
        // modifyKeep is called.
        if (ValidationUtils.containsDuplications(model)) {
            return Response.status(HttpStatus.BAD_REQUEST_400, "Same element(s) were found in both 'keep' and 'unkeep'.").build();
        }

        // Counts requested changes; for example 2 keep and 1 unkeep entries give 3 and call
        // modifyKeep, while 0 and 0 skip the service.
        final int totalVersions = model.getKeep().size() + model.getUnkeep().size();
        int status = HttpStatus.OK_200;
        String error = "";
        if (totalVersions > 0) {
            RetentionBundleModifyKeepResultModel result = bundleRetentionService.modifyKeep(model);
            RetentionBundleModifyKeepResultModel.KeepModificationStatus opStatus = result.getStatus();
            // Partial success keeps 200 but puts the error text in the reason phrase; failure also
            // takes its status from the result. Any other status leaves 200 with no error text.
            if (opStatus == RetentionBundleModifyKeepResultModel.KeepModificationStatus.PARTIAL_SUCCESS) {
                error = result.getErrorMessage();
            } else if (opStatus == RetentionBundleModifyKeepResultModel.KeepModificationStatus.FAILURE) {
                error = result.getErrorMessage();
                status = result.httpStatus();
            }
            // The result model is the body here whatever the outcome.
            return Response.status(status, error).entity(result).build();
        }

        // Nothing to change: a default successful result is returned without calling the service.
        return Response.status(status).entity(createSuccessful()).build();
    }
}
