/*
 * Active Objects entity with the same columns and column types as EIRestLog, kept as a separate
 * table, so a log row's values can be copied across field by field.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import com.zalbenex.plugins.jira.easyintegration.constant.RestStatus;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface EIRestLogArchive extends Entity {

    String getIssueKey();

    void setIssueKey(String issueKey);

    Date getDateCreated();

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

    int getStatusCode();

    void setStatusCode(int statusCode);

    Integer getCredentialId();

    void setCredentialId(Integer credentialId);

    @StringLength(StringLength.UNLIMITED)
    String getResponseBody();

    void setResponseBody(String responseBody);

}
