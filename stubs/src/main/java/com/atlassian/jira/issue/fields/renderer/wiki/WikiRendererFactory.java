// Stand-in for the Jira API WikiRendererFactory. Its renderer is a plain stand-in, not a wiki
// renderer: it gives the text back, or HTML-escaped in paragraphs.
package com.atlassian.jira.issue.fields.renderer.wiki;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.Renderer;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;

public class WikiRendererFactory {

    public Renderer getWikiRenderer() {
        return new Renderer() {
            public String convertWikiToText(RenderContext context, String wiki) {
                return wiki;
            }

            public String convertWikiToXHtml(RenderContext context, String wiki) {
                return Arrays.stream(wiki.split("\\r?\\n\\s*\\r?\\n"))
                        .map(paragraph -> "<p>" + StringEscapeUtils.escapeXml10(paragraph) + "</p>")
                        .collect(Collectors.joining());
            }
        };
    }
}
