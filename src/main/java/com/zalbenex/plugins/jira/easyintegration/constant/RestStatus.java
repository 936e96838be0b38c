/*
 * Outcome of a REST call, as stored in EIRestLog and EIRestLogArchive.
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

public enum RestStatus {
    Success,
    Fail;
}
