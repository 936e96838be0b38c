/*
 * Active Objects entity recording one REST call: issue key, creation date, RestStatus outcome,
 * URL, method, headers, request body, HTTP status code, credential id and response body. Free-text
 * parts are unlimited-length columns, and the creation date is indexed for date lookups.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import com.zalbenex.plugins.jira.easyintegration.constant.RestStatus;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

public interface EIRestLog extends Entity {

    String getIssueKey();

    void setIssueKey(String issueKey);

    @Indexed
    Date getDateCreated();

    @Indexed
    void setDateCreated(Date dateCreated);

    RestStatus getStatus();

    void setStatus(RestStatus restStatus);

    @StringLength(StringLength.UNLIMITED)
    String getUrl();

    void setUrl(String url);

    String getMethod();

    void setMethod(String method);

    @StringLength(StringLength.UNLIMITED)
    String getHeaders();

    void setHeaders(String headers);

    @StringLength(StringLength.UNLIMITED)
    String getBody();

    void setBody(String body);

    /**
     * Primitive int, so this getter cannot return null.
     */
    int getStatusCode();

    void setStatusCode(int statusCode);

    /**
     * Integer wrapper, unlike statusCode, so null is possible.
     */
    Integer getCredentialId();

    void setCredentialId(Integer credentialId);

    @StringLength(StringLength.UNLIMITED)
    String getResponseBody();

    void setResponseBody(String responseBody);
}
