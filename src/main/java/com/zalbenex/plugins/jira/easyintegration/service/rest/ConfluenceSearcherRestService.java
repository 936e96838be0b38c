/*
 * Exposes two JSON GET endpoints under /searchconfluence that hand their work to
 * ConfluenceService: a page search by free text, and a lookup of the space that holds a given page
 * id. Both endpoints first turn the connectionType query string into an integration enum through
 * the same service, then pass that enum and the untouched applink value along.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest;

import com.zalbenex.plugins.jira.easyintegration.dto.ConfluencePageDto;
import com.zalbenex.plugins.jira.easyintegration.dto.ConfluenceSpaceDto;
import com.zalbenex.plugins.jira.easyintegration.service.ConfluenceService;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/searchconfluence")
public class ConfluenceSearcherRestService {

    private final ConfluenceService confluenceService;

    public ConfluenceSearcherRestService(ConfluenceService confluenceService) {
        this.confluenceService = confluenceService;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchConfluence(@QueryParam("q") String q,
                                     @QueryParam("connectionType") String connectionType,
                                     @QueryParam("applink") String appLink) {
        // The connectionType name is resolved again on every request. What an unknown or absent
        // name yields is decided by ConfluenceService.
        List<ConfluencePageDto> pages = confluenceService.searchPage(q,
                confluenceService.getConfluenceIntegrationEnumByName(connectionType), appLink);

        // Whatever list the service returns is sent with status 200, including an empty one.
        return Response.ok(pages).build();
    }

    @GET
    @Path("spaceof/{pageId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findSpaceOfPageById(@PathParam("pageId") Long pageId,
                                        @QueryParam("connectionType") String connectionType,
                                        @QueryParam("applink") String appLink) {
        // pageId is bound as a Long by JAX-RS, so a non-numeric path segment is rejected by the
        // runtime before this method runs.
        ConfluenceSpaceDto space = confluenceService.findSpaceOfPage(pageId,
                confluenceService.getConfluenceIntegrationEnumByName(connectionType), appLink);
        return Response.ok(space).build();
    }
}
