// Stand-in for the Atlassian API ApplicationLinkRequest: a request to a linked application.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseHandler;

public interface ApplicationLinkRequest {
    ApplicationLinkRequest addHeader(String name, String value);

    ApplicationLinkRequest setRequestBody(String body);

    ApplicationLinkRequest setEntity(Object entity);

    String execute() throws Exception;

    void execute(ResponseHandler<Response> handler) throws Exception;
}
