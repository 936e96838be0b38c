// Stand-in for the Atlassian SAL API ApplicationProperties.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
