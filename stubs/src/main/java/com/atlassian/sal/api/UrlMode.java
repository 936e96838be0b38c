// Stand-in for the Atlassian SAL API UrlMode.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE
}
