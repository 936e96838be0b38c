package com.zalbenex.plugins.jira.easyintegration.util;

import org.apache.commons.lang3.StringUtils;

public class UrlUtil {
    /**
     * Drops one trailing slash; null stays null.
     */
    public static String omitLastSlash(String url) {
        return StringUtils.removeEnd(url, "/");
    }
}
