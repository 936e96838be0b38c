/*
 * Exposes three anonymous test endpoints under /test. Each returns a fixed payload as JSON or XML
 * and does not read or change any state.
 */
package com.zalbenex.plugins.jira.easyintegration.service.rest.test;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/test")
public class TestRestServices{

	@GET 
	@AnonymousAllowed  
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("get1")
    public Response validate() {
        // Responds with status 200 and the plain string success.
        return Response.ok("success").build();
    }
	
	@POST
	@AnonymousAllowed
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("post")    
	public Response data(@QueryParam("param1") String param1,@QueryParam("param2") String param2) {
		// The response is always this three-element array; param1 and param2 do not change it.
		String [] data={"0","IM23456","Basariyla kaydedilmistir"};
		return Response.ok(data).build();
		
	}
	
	@GET 
	@AnonymousAllowed  
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Path("store")
    public Response books() {    	
    	// Books are serialized in insertion order, so the numbers come out unsorted (1, 3, 2, 10).
    	List<Book> books=new ArrayList<>();
    	books.add(new Book("One", 1));
    	books.add(new Book("Two", 3));
    	books.add(new Book("Three", 2));
    	books.add(new Book("Four", 10));
    	// Store has no constructor arguments, so the list is set through its public field before
    	// the response is built.
    	Store store =new Store();
    	store.store=books;
        return Response.ok( store  ).build();
    }
	

}
