package com.zalbenex.plugins.jira.easyintegration.error;

/**
 * Thrown when a REST call could not be made; the call is already logged as failed.
 */
public class CallFailedException extends RuntimeException {
}
