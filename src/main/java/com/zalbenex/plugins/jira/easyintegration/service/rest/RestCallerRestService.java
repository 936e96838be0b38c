/*
 * Lets an admin act on stored records of outbound REST calls that failed: GET replays one by id
 * and DELETE removes it. Both endpoints check AuthService.isRemoteUserAdmin first, then parse the
 * path id and load the record through RestCallerService. Except for the 401 on a failed admin
 * check, results come back as a ResultDto with status 200. A missing record is reported as success
 * false with a message, not as 404.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest;

import com.zalbenex.plugins.jira.easyintegration.dto.ResultDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EIFailedRest;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;
import com.zalbenex.plugins.jira.easyintegration.service.CredentialService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/recallRest")
public class RestCallerRestService {

    private final RestCallerService restCallerService;
    private final CredentialService credentialService;
    private final AuthService authService;

    public RestCallerRestService(RestCallerService restCallerService, CredentialService credentialService, AuthService authService) {
        this.restCallerService = restCallerService;
        this.credentialService = credentialService;
        this.authService = authService;
    }

    @GET
    @Path("{failedRestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reCallRest(@PathParam("failedRestId") String failedRestId) {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The id is taken as a String and parsed here, so a non-numeric value such as "abc" throws
        // NumberFormatException out of the method.
        EIFailedRest failedRest = restCallerService.getFailedRestCallById(Integer.parseInt(failedRestId));
        if (null == failedRest) {
            // Not found is still HTTP 200; the message echoes the raw id from the path.
            return Response.ok(new ResultDto(false, "Could not find REST call with id: " + failedRestId)).build();
        }
        // The ResultDto's flag is exactly the boolean returned by recall, so a replay that fails
        // again also answers 200.
        boolean success = restCallerService.recall(failedRest);
        return Response.ok(new ResultDto(success)).build();
    }

    @DELETE
    @Path("{failedRestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteFailedRest(@PathParam("failedRestId") String failedRestId) {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        EIFailedRest failedRest = restCallerService.getFailedRestCallById(Integer.parseInt(failedRestId));
        if (null == failedRest) {
            return Response.ok(new ResultDto(false, "Could not find REST call with id: " + failedRestId)).build();
        }

        // Deletion happens only after the record is found, and the response then always reports
        // success.
        restCallerService.deleteFailedRestCall(failedRest);
        return Response.ok(new ResultDto(true)).build();
    }
}
