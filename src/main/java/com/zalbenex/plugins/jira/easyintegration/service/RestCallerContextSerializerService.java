/*
 * Turns a RestCallerContext into a Base64 string of its Java serialized form and back again. When
 * reading, it reattaches the issue by key through IssueManager, since the issue itself is not
 * serialized.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class RestCallerContextSerializerService extends AbstractService {

    private final IssueManager issueManager;

    public RestCallerContextSerializerService(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    public String objectToString(RestCallerContext context) {
        String encoded = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // Transient fields (issue, transientIssue, async) are not written into the stream.
            objectOutputStream.writeObject(context);
            objectOutputStream.close();

            encoded = new String(Base64.getEncoder().encode(byteArrayOutputStream.toByteArray()));
        } catch (IOException e) {
            // On IOException the error is logged and null is returned.
            error(e);
        }

        return encoded;
    }

    public RestCallerContext stringToObject(String string) {
        // Base64 decoding happens outside the try, so invalid input throws
        // IllegalArgumentException to the caller. Failures during deserialization are logged and
        // return null.
        byte[] bytes = Base64.getDecoder().decode(string.getBytes());

        RestCallerContext context = null;
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            context = (RestCallerContext)objectInputStream.readObject();
            // If no issue is found, issue(null) keeps the stored issueKey, so the key is still
            // available afterward.
            Issue issue = this.issueManager.getIssueObject(context.issueKey());
            context.issue(issue);
        } catch (Exception e) {
            error(e);
        }

        return context;
    }

}
