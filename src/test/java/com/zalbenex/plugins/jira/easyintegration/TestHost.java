package com.zalbenex.plugins.jira.easyintegration;

import com.zalbenex.plugins.jira.easyintegration.entity.EIFailedRest;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestContext;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLog;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import standin.ConfluenceStandIn;
import standin.JiraStandIn;

/**
 * The stand-in Jira host with the plug-in, and the stand-in Confluence server it links to, started
 * once in-process for all tests, on free ports with an in-memory database.
 */
public final class TestHost {
    private static JiraStandIn jira;
    private static ConfluenceStandIn confluence;

    public static synchronized JiraStandIn jira() {
        if (jira == null) {
            try {
                confluence = ConfluenceStandIn.start(0, "confluence", "secret");
                jira = JiraStandIn.start(0, "jdbc:h2:mem:jira;DB_CLOSE_DELAY=-1", confluence.getUrl(), "confluence", "secret");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return jira;
    }

    public static ConfluenceStandIn confluence() {
        jira();
        return confluence;
    }

    public static <T> T component(Class<T> type) {
        return jira().getComponent(type);
    }

    public static String url(String path) {
        return jira().getBaseUrl() + path;
    }

    public static String rest(String path) {
        return url("/rest/easyintegration/1.0/" + path);
    }

    public static String page(String name) {
        return url("/plugins/servlet/easyintegration/" + name);
    }

    public static RequestSpecification as(String user) {
        return RestAssured.given().auth().preemptive().basic(user, user).redirects().follow(false);
    }

    public static RequestSpecification anonymous() {
        return RestAssured.given().redirects().follow(false);
    }

    /** The logged calls of the last week whose URL contains the text. */
    public static List<EIRestLog> logs(String urlPart) {
        return Arrays.stream(component(RestCallerService.class).findRestCallLogsSinceLastWeek())
                .filter(log -> log.getUrl().contains(urlPart)).collect(Collectors.toList());
    }

    /** The queued call of the issue, if any. */
    public static Optional<EIRestContext> waiting(String issueKey) {
        return Arrays.stream(component(DatabaseService.class).getWaitingRestCalls())
                .filter(context -> issueKey.equals(context.getIssueKey())).findFirst();
    }

    /** The failed call kept for this URL, if any. */
    public static Optional<EIFailedRest> failed(String url) {
        return Arrays.stream(component(RestCallerService.class).findFailedRestCalls())
                .filter(failedRest -> url.equals(failedRest.getRest().getUrl())).findFirst();
    }
}
