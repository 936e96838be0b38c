// Stand-in for the Atlassian SAL API Response.
package com.atlassian.sal.api.net;

public interface Response {
    int getStatusCode();

    String getResponseBodyAsString();
}
