package com.zalbenex.plugins.jira.easyintegration;

import io.restassured.RestAssured;
import io.restassured.specification.RequestSpecification;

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
}
