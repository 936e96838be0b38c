// Stand-in for the Atlassian API ReadOnlyApplicationLink.
package com.atlassian.applinks.api;

import java.net.URI;

public interface ReadOnlyApplicationLink {
    ApplicationId getId();

    String getName();

    URI getDisplayUrl();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
