/*
 * Checks that the host serves the plugin's REST resource without login but serves the settings
 * servlet only after a form login. An anonymous request for the settings page is redirected to
 * login.jsp, and the login response redirects back to os_destination. Sending only that response's
 * session id then opens the page.
 */
package com.zalbenex.plugins.jira.easyintegration;

import static com.zalbenex.plugins.jira.easyintegration.TestHost.anonymous;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.page;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.rest;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.url;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.startsWith;

import io.restassured.response.Response;

import org.junit.Test;

public class StandInHostTest {

    @Test
    public void servesThePluginsRestResourceAndServletAfterLogin() {
        anonymous().get(rest("test/get1")).then().statusCode(200).body(equalTo("success"));

        anonymous().get(page("settings")).then().statusCode(302)
                .header("Location", startsWith(url("/login.jsp?os_destination=")));

        Response login = anonymous().formParam("os_username", "admin").formParam("os_password", "admin")
                .formParam("os_destination", page("settings")).post(url("/login.jsp"));
        login.then().statusCode(302).header("Location", equalTo(page("settings")));
        anonymous().sessionId(login.sessionId()).get(page("settings"))
                .then().statusCode(200).body(containsString("<h1>Settings</h1>"));
    }
}
