/*
 * Lists the two authorization choices: no authorization or Basic.
 */
package com.zalbenex.plugins.jira.easyintegration.constant;

public enum AuthorizationType {
    None,
    Basic;
}
