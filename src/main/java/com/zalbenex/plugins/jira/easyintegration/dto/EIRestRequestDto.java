/*
 * Mutable carrier for the settings of one REST call tied to a Jira issue: target url and method,
 * headers and JSON body as raw text, the authorization and credential choice, context parameters,
 * custom-field update options, an async flag and a condition. It has no logic: values are stored
 * exactly as given, and any left unset stay null. Its fields mirror EIListener columns, but every
 * field except the two issue references is a String here.
 */
package com.zalbenex.plugins.jira.easyintegration.dto;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueImpl;

public class EIRestRequestDto {

    private Issue issue;
    
    private String url;

    private String method;

    /**
     * All headers in one string; its line or pair format is set by whatever code parses it.
     */
    private String headersAsString;

    private String jsonContent;

    /**
     * Free text, not the AuthorizationType enum.
     */
    private String authType;

    private String comment;

    /**
     * Credential id as text, whereas EIListener stores it as an Integer.
     */
    private String credentialId;

    private String contextParameters;

    /**
     * Flag held as a String rather than a Boolean, unlike the matching EIListener column.
     */
    private String updateCustomFieldValueEnabled;

    /**
     * JSON paths as one string, mirroring EIListener's jsonPaths column.
     */
    private String jsonPaths;

    /**
     * Also a String flag, unlike EIListener's Boolean isAsync.
     */
    private String asyncEnabled;

    /**
     * Plural here, against EIListener's singular customFieldId column.
     */
    private String customFieldIds;

    private String condition;

    /**
     * Separate reference typed as the concrete IssueImpl; nothing here keeps it in step with
     * issue.
     */
    private IssueImpl transientIssue;

    /**
     * Leaves every field null; values are then filled through the setters.
     */
    public EIRestRequestDto() { }


    /**
     * Fifteen positional arguments, thirteen of them Strings, so swapping two String arguments
     * still compiles; keep the order matching the field list.
     */
    public EIRestRequestDto(Issue issue, String url, String method, String headersAsString, String jsonContent, String authType, String comment, String credentialId, String contextParameters, String updateCustomFieldValueEnabled, String jsonPaths, String asyncEnabled, String customFieldIds, String condition, IssueImpl transientIssue) {
        this.issue = issue;
        this.url = url;
        this.method = method;
        this.headersAsString = headersAsString;
        this.jsonContent = jsonContent;
        this.authType = authType;
        this.comment = comment;
        this.credentialId = credentialId;
        this.contextParameters = contextParameters;
        this.updateCustomFieldValueEnabled = updateCustomFieldValueEnabled;
        this.jsonPaths = jsonPaths;
        this.asyncEnabled = asyncEnabled;
        this.customFieldIds = customFieldIds;
        this.condition = condition;
        this.transientIssue = transientIssue;
    }


    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public String getUrl(){
        return url;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getMethod(){
        return method;
    }

    public void setMethod(String method){
        this.method = method;
    }

    public String getHeadersAsString(){
        return headersAsString;
    }

    public void setHeadersAsString(String headersAsString){
        this.headersAsString = headersAsString;
    }

    public String getJsonContent(){
        return jsonContent;
    }

    public void setJsonContent(String jsonContent){
        this.jsonContent = jsonContent;
    }

    public String getAuthType(){
        return authType;
    }

    public void setAuthType(String authType){
        this.authType = authType;
    }

    public String getComment(){
        return comment;
    }

    public void setComment(String comment){
        this.comment = comment;
    }

    public String getCredentialId(){
        return credentialId;
    }

    public void setCredentialId(String credentialId){
        this.credentialId = credentialId;
    }

    public String getContextParameters(){
        return contextParameters;
    }

    public void setContextParameters(String contextParameters){
        this.contextParameters = contextParameters;
    }

    public String getUpdateCustomFieldValueEnabled(){
        return updateCustomFieldValueEnabled;
    }

    public void setUpdateCustomFieldValueEnabled(String updateCustomFieldValueEnabled){
        this.updateCustomFieldValueEnabled = updateCustomFieldValueEnabled;
    }

    public String getJsonPaths(){
        return jsonPaths;
    }

    public void setJsonPaths(String jsonPaths){
        this.jsonPaths = jsonPaths;
    }

    public String getAsyncEnabled(){
        return asyncEnabled;
    }

    public void setAsyncEnabled(String asyncEnabled){
        this.asyncEnabled = asyncEnabled;
    }

    public String getCustomFieldIds(){
        return customFieldIds;
    }

    public void setCustomFieldIds(String customFieldIds){
        this.customFieldIds = customFieldIds;
    }

    public String getCondition(){
        return condition;
    }

    public void setCondition(String condition){
        this.condition = condition;
    }

    public IssueImpl getTransientIssue() {
        return transientIssue;
    }

    public void setTransientIssue(IssueImpl transientIssue) {
        this.transientIssue = transientIssue;
    }
}
