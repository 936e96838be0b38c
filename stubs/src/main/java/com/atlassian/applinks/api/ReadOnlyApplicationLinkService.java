// Stand-in for the Atlassian API ReadOnlyApplicationLinkService.
package com.atlassian.applinks.api;

public interface ReadOnlyApplicationLinkService {
    ReadOnlyApplicationLink getApplicationLink(ApplicationId id);

    ReadOnlyApplicationLink getPrimaryApplicationLink(Class<?> type);

    Iterable<ReadOnlyApplicationLink> getApplicationLinks(Class<?> type);
}
