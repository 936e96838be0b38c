package com.zalbenex.plugins.jira.easyintegration.service.common;

import com.atlassian.velocity.VelocityManager;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;
import com.zalbenex.plugins.jira.easyintegration.util.WikiRendererHelper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONValue;

/**
 * Wraps a string transformed in place by successive calls; the result depends on the order of the
 * calls.
 */
public class ContentString {
    private final VelocityManager velocityManager;
    private String content;
    private final Map<String, Object> context;
    private final WikiRendererHelper wikiRendererHelper;

    public ContentString(VelocityManager velocityManager, Map<String, Object> context, String content) {
        this.velocityManager = velocityManager;
        this.content = content;
        this.context = context;
        this.wikiRendererHelper = new WikiRendererHelper();
    }

    /**
     * Only the exact placeholder "${issue.description}" is converted from wiki markup to HTML. The
     * HTML goes into the context and the placeholder points at it, so injectDynamicContent inserts
     * it as a value and does not evaluate the description's text as a template.
     * Call this before injectDynamicContent, which would otherwise render the placeholder as plain
     * text first.
     */
    public void wikiRenderForSpecificFields() {
        if (StringUtils.contains(content, "${issue.description}")) {
            String descriptionAsWiki = velocityManager.getEncodedBodyForContent("${issue.description}", RCConstants.VELOCITY_URL, context);
            context.put("issueDescriptionHtml", wikiRendererHelper.convertWikiToHtml(descriptionAsWiki));
            content = StringUtils.replace(content, "${issue.description}", "$!{issueDescriptionHtml}");
        }
    }

    public void replaceDoubleCurlyBracketToVelocityFormat() {
        content = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat(content);
    }

    public void injectDynamicContent() {
        this.content = velocityManager.getEncodedBodyForContent(content, RCConstants.VELOCITY_URL, context);
    }

    /**
     * Escapes quotes, backslashes and control characters so the content can sit inside a JSON
     * string value.
     */
    public void jsonEscape() {
        content = JSONValue.escape(content);
    }

    public String getContent() {
        return content;
    }
}
