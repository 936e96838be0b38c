// Stand-in for the Atlassian renderer API Renderer.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

public interface Renderer {
    String convertWikiToText(RenderContext context, String wiki);

    String convertWikiToXHtml(RenderContext context, String wiki);
}
