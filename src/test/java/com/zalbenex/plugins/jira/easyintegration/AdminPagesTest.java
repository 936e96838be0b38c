/*
 * Runs the plug-in's admin pages and REST resources over HTTP against a running test host, using
 * TestHost helpers to log in as admin, user or anonymous, to build page and REST URLs and to fetch
 * plug-in components directly. Many tests mix the two routes: a service call sets up data that a
 * page must then show, or a page post is checked through a service. Parameters changed during a
 * test are set back to empty in finally blocks, so later tests read the default limit again.
 */
package com.zalbenex.plugins.jira.easyintegration;

import static com.zalbenex.plugins.jira.easyintegration.TestHost.anonymous;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.as;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.component;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.failed;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.page;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.rest;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.url;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.entity.EICredential;
import com.zalbenex.plugins.jira.easyintegration.entity.EIFailedRest;
import com.zalbenex.plugins.jira.easyintegration.error.CallFailedException;
import com.zalbenex.plugins.jira.easyintegration.service.CredentialService;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;

import io.restassured.http.ContentType;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class AdminPagesTest {

    /**
     * Two saves: the second sends an empty password, which must leave the first one stored while
     * the URL and username take the new values.
     */
    @Test
    public void confluencePageSavesTheConnectionAndKeepsThePasswordWhenLeftEmpty() {
        as("admin").formParam("confluenceBaseUrl", "http://confluence.example").formParam("username", "carol")
                .formParam("password", "first").post(page("confluence")).then().statusCode(200);
        as("admin").formParam("confluenceBaseUrl", "http://confluence.example/wiki").formParam("username", "dave")
                .formParam("password", "").post(page("confluence")).then().statusCode(200);

        as("admin").get(page("confluence")).then().statusCode(200)
                .body(containsString("value=\"http://confluence.example/wiki\""), containsString("value=\"dave\""));
        // The password is checked through the parameter service, since the page body is only
        // checked for URL and username.
        assertEquals("first", component(ParameterService.class).getParameterValue(ParameterEnum.CONFLUENCE_PASSWORD));
    }

    /**
     * An empty credentialId adds a row, a set one updates that row in place, and only a POST with
     * action=delete removes it.
     */
    @Test
    public void credentialsPageAddsUpdatesAndDeletesACredentialStoredEncrypted() {
        as("admin").formParam("credentialId", "").formParam("credentialName", "billing")
                .formParam("username", "erin").formParam("password", "pw-1").post(page("credentials"))
                .then().statusCode(200).body(containsString("<td>billing</td><td>erin</td>"));
        EICredential stored = component(DatabaseService.class).getCredentialByName("billing");
        // The database row must hold something other than the text entered, yet the credential
        // service hands back "pw-1", so it is stored encrypted and read back decrypted.
        assertNotEquals("pw-1", stored.getPassword());
        assertEquals("pw-1", component(CredentialService.class).getCredentialById(stored.getID()).getPassword());

        // Updating by id renames the same row, so the old name may no longer appear.
        as("admin").formParam("credentialId", stored.getID()).formParam("credentialName", "billing2")
                .formParam("username", "frank").formParam("password", "pw-2").post(page("credentials"))
                .then().body(containsString("<td>billing2</td><td>frank</td>"), not(containsString("<td>billing</td>")));

        // A GET carrying action=delete must leave the credential in place; the page still lists
        // billing2.
        as("admin").queryParam("action", "delete").queryParam("id", stored.getID()).get(page("credentials"))
                .then().statusCode(200).body(containsString("billing2"));
        as("admin").formParam("action", "delete").formParam("id", stored.getID()).post(page("credentials"))
                .then().statusCode(200).body(not(containsString("billing2")));
        // After the POST delete, lookups by id, name and username all come back null.
        assertNull(component(DatabaseService.class).getCredentialById(stored.getID()));
        assertNull(component(CredentialService.class).getCredentialByName("billing2"));
        assertNull(component(CredentialService.class).getCredentialByUsername("frank"));
    }

    /**
     * Covers a call logged as success, a call to a closed port kept as failed, and a recall that
     * succeeds once something listens there.
     */
    @Test
    public void restCallsAndFailedCallsPagesShowCallsAndARecalledCallLeavesTheFailedList() throws Exception {
        RestCallerService restCallerService = component(RestCallerService.class);
        restCallerService.call(rest("test/store"), "GET", Map.of("X-Trace", "t1"), null);
        as("admin").get(page("rest-calls")).then().statusCode(200)
                .body(containsString(rest("test/store")), containsString("X-Trace=t1"), containsString("Success"));

        // Binding port 0 gets a free port from the OS; the socket is closed at once so the first
        // call finds nothing listening there until the HttpServer below takes the port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String target = "http://localhost:" + port + "/hook";
        try {
            restCallerService.call(target, "GET", Map.of(), null);
        } catch (CallFailedException expected) {
            // nothing listens yet: the call is logged and kept as failed
        }
        as("admin").get(page("failed-calls")).then().statusCode(200).body(containsString(target));
        // failed finds the stored failed call by its URL; orElseThrow fails the test when there is
        // none.
        EIFailedRest failedRest = failed(target).orElseThrow();

        // The server answers every path with 204 and no body, since -1 as length means none is
        // sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            as("admin").get(rest("recallRest/" + failedRest.getID())).then().statusCode(200).body("success", equalTo(true));
        } finally {
            server.stop(0);
        }
        // A successful recall removes the call from the failed list, so recalling the same id
        // again reports success false.
        as("admin").get(page("failed-calls")).then().body(not(containsString(target)));
        as("admin").get(rest("recallRest/" + failedRest.getID())).then().body("success", equalTo(false));
    }

    /**
     * A failed call's record is removed through DELETE on recallRest.
     */
    @Test
    public void failedCallIsDeletedThroughRest() {
        // The test relies on nothing listening on localhost port 1, so the call fails; nanoTime
        // makes the URL unique so failed(target) finds only this call.
        String target = "http://localhost:1/deleted-" + System.nanoTime();
        try {
            component(RestCallerService.class).call(target, "POST", Map.of(), "{}");
        } catch (CallFailedException expected) {
            // kept as failed
        }
        EIFailedRest failedRest = failed(target).orElseThrow();

        as("admin").delete(rest("recallRest/" + failedRest.getID())).then().statusCode(200).body("success", equalTo(true));
        assertNull(component(RestCallerService.class).getFailedRestCallById(failedRest.getID()));
    }

    @Test
    public void settingsRestSavesTheLimitThatThePageLoads() {
        // The settings page must point at the settings REST resource, whose first entry is the
        // failed-call limit.
        as("admin").get(page("settings")).then().statusCode(200).body(containsString("rest/easyintegration/1.0/settings"));
        as("admin").get(rest("settings")).then().body("[0].parameterEnum", equalTo("FAILED_REST_CALL_LIMIT"),
                "[0].displayName", equalTo("Failed REST Call Limit"));
        try {
            as("admin").contentType(ContentType.JSON)
                    .body("[{\"parameterEnum\":\"FAILED_REST_CALL_LIMIT\",\"parameterValue\":\"7\"}]")
                    .post(rest("settings")).then().statusCode(200);
            as("admin").get(rest("settings")).then().body("[0].parameterValue", equalTo("7"));
        } finally {
            // Saving an empty value puts the limit back to its default, which the check after the
            // finally block reads as "5".
            component(ParameterService.class).saveParameter(ParameterEnum.FAILED_REST_CALL_LIMIT, "");
        }
        as("admin").get(rest("settings")).then().body("[0].parameterValue", equalTo("5"));
    }

    @Test
    public void cacheRestListsShowsAndClearsTheParameterCacheForAdministratorsOnly() {
        component(ParameterService.class).saveParameter(ParameterEnum.CONFLUENCE_USERNAME, "grace");
        // The value is read once after saving so the PARAMETER cache holds an entry for the
        // content check below.
        component(ParameterService.class).getParameterValue(ParameterEnum.CONFLUENCE_USERNAME);

        as("admin").get(rest("cache")).then().statusCode(200).body("", hasItem("PARAMETER"));
        as("admin").get(rest("cache/PARAMETER/content")).then().statusCode(200)
                .body("find { it.key == 'CONFLUENCE_USERNAME' }.value", equalTo("grace"));
        // A plain user gets 401 on both clear and content.
        as("user").get(rest("cache/PARAMETER/clear")).then().statusCode(401);
        as("user").get(rest("cache/PARAMETER/content")).then().statusCode(401);

        as("admin").get(rest("cache/PARAMETER/clear")).then().statusCode(200);
        // "key" collects the key of every entry, so after clearing, CONFLUENCE_USERNAME is no
        // longer among them.
        as("admin").get(rest("cache/PARAMETER/content")).then().body("key", not(hasItem("CONFLUENCE_USERNAME")));
    }

    /**
     * Each read or write a non-administrator tries must answer 401.
     */
    @Test
    public void listenerSettingsAndFailedCallRestRefuseNonAdministrators() {
        as("user").get(rest("listener/credentials")).then().statusCode(401);
        as("user").get(rest("listener")).then().statusCode(401);
        as("user").contentType(ContentType.JSON).body("{\"listenerName\":\"by-user\",\"url\":\"http://localhost:1\"}")
                .post(rest("listener")).then().statusCode(401);
        as("user").delete(rest("listener/delete-all")).then().statusCode(401);
        as("user").contentType(ContentType.JSON).body("[{\"parameterEnum\":\"FAILED_REST_CALL_LIMIT\",\"parameterValue\":\"1\"}]")
                .post(rest("settings")).then().statusCode(401);
        as("user").get(rest("recallRest/1")).then().statusCode(401);
        as("user").delete(rest("recallRest/1")).then().statusCode(401);

        // The user's listener post and limit change must not have taken effect: no "by-user"
        // listener, and the limit still reads its default "5".
        as("admin").get(rest("listener")).then().body("listenerName", not(hasItem("by-user")));
        as("admin").get(rest("settings")).then().body("[0].parameterValue", equalTo("5"));
    }

    @Test
    public void everyAdminPageSendsAnonymousToLoginAndRefusesNonAdministrators() {
        for (String name : new String[]{"confluence", "credentials", "rest-calls", "failed-calls", "listeners", "settings"}) {
            // Anonymous callers are redirected with 302 to the login page.
            anonymous().get(page(name)).then().statusCode(302).header("Location", startsWith(url("/login.jsp")));
            // A logged-in non-admin gets the page with a refusal message and no form; an admin
            // gets it without that message.
            as("user").get(page(name)).then().statusCode(200)
                    .body(containsString("you are not permitted to manage this configuration"), not(containsString("<form")));
            as("admin").get(page(name)).then().statusCode(200).body(not(containsString("not permitted")));
        }
    }

    /**
     * The test endpoints need no login.
     */
    @Test
    public void testEndpointsAnswerAnonymousCallers() {
        // "[1]" is the second element of the posted answer; the store answer lists four names and
        // the fourth entry's number is 10.
        anonymous().post(rest("test/post")).then().statusCode(200).body("[1]", equalTo("IM23456"));
        anonymous().accept(ContentType.JSON).get(rest("test/store")).then().statusCode(200)
                .body("store.name", equalTo(Arrays.asList("One", "Two", "Three", "Four")), "store[3].number", equalTo(10));
    }
}
