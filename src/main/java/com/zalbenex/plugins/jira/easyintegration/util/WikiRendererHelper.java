/*
 * Renders Jira wiki markup to plain text or XHTML. One renderer factory and one render context are
 * created per instance and reused on every call.
 */
package com.zalbenex.plugins.jira.easyintegration.util;

import com.atlassian.jira.issue.fields.renderer.wiki.WikiRendererFactory;
import com.atlassian.renderer.RenderContext;

import org.apache.commons.lang.StringUtils;

public class WikiRendererHelper {
    private final WikiRendererFactory wikiRendererFactory;
    private final RenderContext renderContext;

    public WikiRendererHelper() {
        this.wikiRendererFactory = new WikiRendererFactory();
        this.renderContext = new RenderContext();
    }

    public String convertWikiToText(String value) {
        // Null or empty input returns null without invoking the renderer; both conversions follow
        // this rule.
        if(!StringUtils.isEmpty(value))
            return wikiRendererFactory.getWikiRenderer().convertWikiToText(renderContext, value);
        return null;
    }

    public String convertWikiToHtml(String value) {
        if(!StringUtils.isEmpty(value))
            return wikiRendererFactory.getWikiRenderer().convertWikiToXHtml(renderContext, value);
        return null;
    }
}
