/*
 * Carries everything one outbound REST call needs: target, headers, body, authorization, issue and
 * custom-field update settings, set through fluent setters and read through getters of the same
 * name. It is Serializable so an async call can be stored and run later. The issue, transientIssue
 * and async fields are transient and lost, while issueKey is kept so the issue can be looked up
 * again after reading. Most setters return this for chaining, but url and method return void.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.jira.issue.Issue;
import com.zalbenex.plugins.jira.easyintegration.constant.AuthorizationType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RestCallerContext implements Serializable {

    /**
     * Not written by serialization, so after reading it is null until it is reattached through
     * issue(...).
     */
    private transient Issue issue;
    private transient Issue transientIssue;

    /**
     * Filled from issue(...) so that the key survives serialization even though the issue does
     * not.
     */
    private String issueKey;
    private String url; 
    private String method;
    private String headersAsString;
    /**
     * Created empty so header and headers can add entries at once; headers(map) merges,
     * overwriting any entries with the same names.
     */
    private Map<String, String> headers = new HashMap<>();
    private String body;
    private AuthorizationType authorizationType;
    private Integer credentialId;
    private String username;
    private String password;
    private boolean retry;
    private Integer priorCallerId;
    private boolean updateCustomfield;
    private String contextParameters;
    private String comment;
    private String customFieldId;
    private String jsonPath;
    /**
     * Transient, so a deserialized context always reports false here.
     */
    private transient boolean async;
    private String loggedInUserkey;

    public RestCallerContext(String url, String method) {
        this.url(url);
        this.method(method);
    }

    /**
     * Passing null clears the issue but keeps any previously stored issueKey.
     */
    public RestCallerContext issue(Issue issue) {
        this.issue = issue;
        if (null != issue) {
            this.issueKey(issue.getKey());
        }
        return this;
    }

    public Issue issue() {
        return this.issue;
    }

    /**
     * An attached issue's key takes precedence over the stored key; with neither, the result is
     * null.
     */
    public String issueKey() {
        if (null == this.issue && null == this.issueKey) {
            return null;
        }

        if (null != this.issue) {
            return this.issue.getKey();
        }

        return this.issueKey;
    }

    public RestCallerContext issueKey(String issueKey) {
        this.issueKey = issueKey;
        return this;
    }

    public void url(String url) {
        this.url = url;
    } 

    public String url() {
        return url;
    }

    public void method(String method) {
        this.method = method;
    }

    public String method() {
        return method;
    }

    public RestCallerContext headers(Map<String, String> headers) {
        this.headers.putAll(headers);
        return this;
    }

    public RestCallerContext header(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public RestCallerContext body(String body) {
        this.body = body;
        return this;
    }
 
    public String body() {
        return body;
    }

    public RestCallerContext authorizationType(AuthorizationType authenticationType) {
        this.authorizationType = authenticationType;
        return this;
    }

    public AuthorizationType authorizationType() {
        return authorizationType;
    }

    public RestCallerContext username(String username) {
        this.username = username;
        return this;
    }

    public String username() {
        return username;
    }

    public Integer credentialId() {
        return credentialId;
    }

    public RestCallerContext credentialId(Integer credentialId) {
        this.credentialId = credentialId;
        return this;
    }

    public RestCallerContext password(String password) {
        this.password = password;
        return this;
    }

    public String password() {
        return password;
    }

    /**
     * True only for the Basic authorization type; null or any other type gives false.
     */
    public boolean basicAuthentication() {
        return authorizationType == AuthorizationType.Basic;
    }

    /**
     * A null or empty body counts as no body.
     */
    public boolean containsBody() {
        return StringUtils.isNotEmpty(body);
    }
 
    public RestCallerContext retry(boolean retry) {
        this.retry = retry;
        return this;
    }

    public boolean isRetry() {
        return retry;
    }

    public boolean isNotRetry() {
        return !retry;
    }

    public RestCallerContext priorCallerId(Integer priorCallerId) {
        this.priorCallerId = priorCallerId;
        return this;
    }

    public Integer priorCallerId() {
        return priorCallerId;
    }

    public boolean updateCustomfield() {
        return updateCustomfield;
    }

    /**
     * Defaults to false, so custom fields are left alone unless this is set.
     */
    public RestCallerContext updateCustomfield(boolean updateCustomfield) {
        this.updateCustomfield = updateCustomfield;
        return this;        
    }

    public String customFieldId() {
        return customFieldId;
    }

    public RestCallerContext customFieldId(String customFieldId) {
        this.customFieldId = customFieldId;
        return this;        
    }

    public String contextParameters() {
        return contextParameters;
    }

    public RestCallerContext contextParameters(String contextParameters) {
        this.contextParameters = contextParameters;
        return this;
    }

    public String comment() {
        return comment;
    }

    public RestCallerContext comment(String comment) {
        this.comment = comment;
        return this;
    }

    public RestCallerContext transientIssue(Issue issue) {
        this.transientIssue = issue;
        return this;
    }

    public Issue transientIssue() {
        return transientIssue;
    }

    public String headersAsString() {
        return headersAsString;
    }

    public RestCallerContext headersAsString(String headersAsString) {
        this.headersAsString = headersAsString;
        return this;
    }

    public boolean async() {
        return this.async;
    }

    public RestCallerContext async(boolean async) {
        this.async = async;
        return this;
    }

    public String jsonPath() {
        return jsonPath;
    }

    public RestCallerContext jsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
        return this;
    }

    public RestCallerContext loggedInUserkey(String loggedInUserkey) {
        this.loggedInUserkey = loggedInUserkey;
        return this;
    }

    public String loggedInUserkey() {
        return this.loggedInUserkey;
    }
}
