// Stand-in for the Atlassian API ConfluenceApplicationType: marks links to Confluence.
package com.atlassian.applinks.api.application.confluence;

public interface ConfluenceApplicationType {
}
