/*
 * Active Objects entity keeping an unlimited-length context string with its issue key, creation
 * date and a fail count held as a primitive int, which cannot be null.
 */
package com.zalbenex.plugins.jira.easyintegration.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface EIRestContext extends Entity {

    @StringLength(StringLength.UNLIMITED)
    String getContextString();

    void setContextString(String contextString);

    String getIssueKey();

    void setIssueKey(String issueKey);

    Date getCreated();

    void setCreated(Date created);

    int getFailCount();

    void setFailCount(int failCount);
}
