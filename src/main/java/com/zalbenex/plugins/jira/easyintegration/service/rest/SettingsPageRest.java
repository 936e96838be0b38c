/*
 * Reads and writes the plugin's settings parameters under /settings. GET returns the list from
 * getOtherParameterTypeValue with no role check. POST requires AuthService.isRemoteUserAdmin and
 * passes each submitted enum and value pair to saveParameter in list order. A failure logs the
 * error and returns 400, but entries before the failing one have already been handed to the
 * service.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest;

import com.zalbenex.plugins.jira.easyintegration.dto.ParameterDto;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;
import com.zalbenex.plugins.jira.easyintegration.util.EILogger;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/settings")
public class SettingsPageRest {

    /**
     * A static logger, shared by all instances, used only in the save error path.
     */
    private final static EILogger LOGGER = EILogger.getEILogger(SettingsPageRest.class);

    private final ParameterService parameterService;
    private final AuthService authService;

    public SettingsPageRest(ParameterService parameterService, AuthService authService) {
        this.parameterService = parameterService;
        this.authService = authService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getParameters() {
        List<ParameterDto> otherParameterTypeValues = parameterService.getOtherParameterTypeValue();
        return Response.ok(otherParameterTypeValues).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveParameters(List<ParameterDto> parameterDtoList) {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // A null body throws inside the try as well, so it is logged and answered with 400
            // like a save failure.
            parameterDtoList.forEach(parameterDto ->
                    parameterService.saveParameter(parameterDto.getParameterEnum(), parameterDto.getParameterValue()));
        } catch (Exception e) {
            LOGGER.error("Error while save settings", e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return Response.ok().build();
    }
}
