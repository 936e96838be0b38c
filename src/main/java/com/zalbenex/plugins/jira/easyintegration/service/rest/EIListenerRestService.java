/*
 * Manages the plugin's listener configurations over REST under /listener. It offers lookup by id,
 * a sorted list, create, update, single and bulk delete, plus lists of Jira event types and stored
 * credentials for the listener editor. Every endpoint except eventTypes starts with
 * AuthService.isRemoteUserAdmin and returns 401 when that fails. Persistence is left to
 * EIListenerService. Create and update report only ok or 400: a null result and any thrown
 * exception both give a bare 400.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.zalbenex.plugins.jira.easyintegration.dto.CredentialDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIEventTypesDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerResponseDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EIListener;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;
import com.zalbenex.plugins.jira.easyintegration.service.CredentialService;
import com.zalbenex.plugins.jira.easyintegration.service.EIListenerService;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/listener")
public class EIListenerRestService {

    private final EIListenerService listenerService;
    private final EventTypeManager eventTypeManager;
    private final CredentialService credentialService;
    private final AuthService authService;

    public EIListenerRestService(EIListenerService listenerService,
                                 EventTypeManager eventTypeManager,
                                 CredentialService credentialService,
                                 AuthService authService) {
        this.listenerService = listenerService;
        this.eventTypeManager = eventTypeManager;
        this.credentialService = credentialService;
        this.authService = authService;
    }

    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getListenerById(@PathParam("id") Integer listenerId) {
        // The admin check runs before argument validation, so a non-admin gets 401 even for a bad
        // id.
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // A null id gets a 400 with a plain-text reason rather than reaching the service.
        if (listenerId == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Listener Id cannot be null")
                    .build();
        }

        EIListener listener = listenerService.getListener(listenerId);
        // A missing listener gives 404; an existing one is returned wrapped in EIListenerDto.
        if (listener == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(new EIListenerDto(listener)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllListeners() {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Sorted ascending by id, e.g. ids 3, 1, 2 come back as 1, 2, 3. A null id would make the
        // natural-order comparator throw.
        List<EIListenerResponseDto> listenerResponseDtoList = listenerService.getAllListenerResponseDto()
                .stream().sorted(Comparator.comparing(EIListenerResponseDto::getId))
                .collect(Collectors.toList());

        return Response.ok(listenerResponseDtoList).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveListener(EIListenerDto restDto) {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // A null result and an exception both end as 400. The exception is not logged, so the
            // client gets no detail either way.
            EIListener eiListener = listenerService.saveListener(restDto);
            if (eiListener != null) {
                return Response.ok().build();
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteListener(@PathParam("id") Integer listenerId) {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // No existence check is made: the response is 200 whatever deleteListener does for an
        // unknown id.
        listenerService.deleteListener(listenerId);
        return Response.ok().build();
    }

    /**
     * JAX-RS prefers the literal path segment over the {id} template, so DELETE
     * /listener/delete-all reaches this method and not deleteListener.
     */
    @DELETE
    @Path("/delete-all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAllListener() {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Reads all listeners as DTOs and deletes them one id at a time through the same service
        // call as the single delete.
        listenerService.getAllListeners()
                .stream()
                .map(EIListenerDto::getId)
                .forEach(listenerService::deleteListener);
        return Response.ok().build();
    }

    @POST
    @Path("/{listenerId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateListener(@PathParam("listenerId") Integer listenerId, EIListenerDto restDto) {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        try {
            // Follows the same result mapping as saveListener: a non-null listener gives 200, and
            // anything else gives 400.
            EIListener eiListener = listenerService.updateListener(listenerId, restDto);
            if (eiListener != null) {
                return Response.ok().build();
            }
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @GET
    @Path("/eventTypes")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllEventTypes() {
        // Each Jira event type is mapped to a DTO in the order the manager returns them.
        Collection<EventType> eventTypes = eventTypeManager.getEventTypes();
        List<EIEventTypesDto> eventTypeDtos = eventTypes.stream().map(EIEventTypesDto::new)
                .collect(Collectors.toList());
        return Response.ok(eventTypeDtos).build();
    }

    @GET
    @Path("/credentials")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllCredentials() {
        if (!authService.isRemoteUserAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Returns the credential DTOs as the service gives them, unsorted.
        List<CredentialDto> allCredentials = credentialService.getAllCredentials();
        return Response.ok(allCredentials).build();
    }
}
