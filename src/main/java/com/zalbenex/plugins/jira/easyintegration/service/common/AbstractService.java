/*
 * Common base that gives services LogService's prefixed logging helpers.
 */
package com.zalbenex.plugins.jira.easyintegration.service.common;

public class AbstractService extends LogService {
}
