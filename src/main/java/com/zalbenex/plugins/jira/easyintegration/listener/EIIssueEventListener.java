/*
 * Registers itself with the event publisher when the plug-in starts, then for each issue event
 * asks the listener service for the listeners matching the issue's project, issue type and event
 * type. Each match becomes an EIRestRequestDto passed to sendRestRequest, with Velocity-formatted
 * URL, body, parameters and condition.
 */
package com.zalbenex.plugins.jira.easyintegration.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueImpl;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.zalbenex.plugins.jira.easyintegration.dto.EIListenerDto;
import com.zalbenex.plugins.jira.easyintegration.dto.EIRestRequestDto;
import com.zalbenex.plugins.jira.easyintegration.service.EIListenerService;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;

import java.util.Objects;

/**
 * Fires the stored listeners that match an issue event's type, project and issue type.
 */
public class EIIssueEventListener implements LifecycleAware {

    private final EventPublisher eventPublisher;
    private final EIListenerService listenerService;

    public EIIssueEventListener(EventPublisher eventPublisher, EIListenerService listenerService) {
        this.eventPublisher = eventPublisher;
        this.listenerService = listenerService;
    }

    @Override
    public void onStart() {
        // Registration happens in onStart, so events raised before the plug-in has started never
        // reach onIssueEvent.
        eventPublisher.register(this);
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        Issue issue = issueEvent.getIssue();
        for (EIListenerDto listener : listenerService.getListenerByEvent(issue.getProjectId(),
                Long.valueOf(issue.getIssueTypeId()), issueEvent.getEventTypeId())) {
            listenerService.sendRestRequest(new EIRestRequestDto(
                    issue,
                    velocityFormat(listener.getUrl()),
                    listener.getMethod(),
                    listener.getHeaders(),
                    velocityFormat(listener.getBody()),
                    listener.getAuthorizationType(),
                    null,
                    Objects.toString(listener.getCredentialId(), null),
                    velocityFormat(listener.getParameters()),
                    String.valueOf(listener.isCustomFieldValueEnabled()),
                    listener.getJsonPaths(),
                    String.valueOf(listener.isAsync()),
                    listener.getCustomFieldId(),
                    velocityFormat(listener.getCondition()),
                    (IssueImpl) issue));
        }
    }

    /**
     * {{name}} placeholders become Velocity references, as the post function has them; null stays null.
     */
    private static String velocityFormat(String value) {
        return value == null ? null : MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat(value);
    }
}
