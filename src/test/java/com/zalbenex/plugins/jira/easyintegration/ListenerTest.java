/*
 * Covers webhook listeners managed through the plugin's listener REST resource: create, read,
 * update and delete; how the event, project and issue type filters pick listeners; and queued
 * delivery for async listeners. Each listener calls back into the plugin's own test/store
 * endpoint, and the logs helper counts recorded calls containing a marker such as created=DEMO-7.
 * After each test every listener is deleted, so no listener fires in a later test.
 */
package com.zalbenex.plugins.jira.easyintegration;

import static com.zalbenex.plugins.jira.easyintegration.TestHost.as;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.jira;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.logs;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.page;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.rest;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.url;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.waiting;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbenex.plugins.jira.easyintegration.job.EIJobScheduler;

import io.restassured.http.ContentType;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ListenerTest {

    /**
     * Builds the listener JSON by string concatenation. An empty list "[]" for projects or issue
     * types sets allProjects or allIssueTypes to true; for example, projects "[]" yields
     * "allProjects":true. Values are not escaped, so name and url must hold no quotes. The name is
     * also sent as an X-Listener header.
     */
    private static String listener(String name, String events, String projects, String issueTypes, String url, boolean async) {
        return "{\"listenerName\":\"" + name + "\",\"eventIdList\":" + events + ",\"projectIdList\":" + projects
                + ",\"allProjects\":" + projects.equals("[]") + ",\"issueTypeIdList\":" + issueTypes + ",\"allIssueTypes\":" + issueTypes.equals("[]")
                + ",\"url\":\"" + url + "\",\"method\":\"GET\",\"headers\":\"X-Listener=" + name + "\",\"body\":\"\""
                + ",\"authorizationType\":\"None\",\"parameters\":\"\",\"async\":" + async
                + ",\"customFieldValueEnabled\":false,\"condition\":\"return true\"}";
    }

    private static void create(String json) {
        as("admin").contentType(ContentType.JSON).body(json).post(rest("listener")).then().statusCode(200);
    }

    @After
    public void deleteListeners() {
        as("admin").delete(rest("listener/delete-all")).then().statusCode(200);
    }

    @Test
    public void listenerIsCreatedListedLoadedUpdatedAndDeleted() {
        // The listeners page must show the REST base that its UI calls.
        as("admin").get(page("listeners")).then().statusCode(200)
                .body(containsString(jira().getBaseUrl() + "/rest/easyintegration/1.0/listener"));
        as("admin").get(rest("listener/eventTypes")).then().body("name", hasItems("Issue Created", "Generic Event"));
        as("admin").get(rest("listener/credentials")).then().statusCode(200);

        // Event 1, project 10000 and issue type 3 are listed by name as Issue Created, Demo and
        // Task.
        create(listener("crud", "[1]", "[10000]", "[3]", rest("test/store"), false));
        Integer id = as("admin").get(rest("listener")).then().statusCode(200)
                .body("[0].listenerName", equalTo("crud"), "[0].projects", equalTo(List.of("Demo")),
                        "[0].issueTypes", equalTo(List.of("Task")), "[0].events", equalTo(List.of("Issue Created")))
                .extract().path("[0].id");
        as("admin").get(rest("listener/" + id)).then().statusCode(200)
                .body("eventIdList", equalTo(List.of(1)), "projectIdList", equalTo(List.of(10000)), "headers", equalTo("X-Listener=crud"));

        // Updating posts to the listener's id; issue types "[]" turns on allIssueTypes.
        as("admin").contentType(ContentType.JSON).body(listener("renamed", "[2]", "[10000]", "[]", rest("test/store"), false))
                .post(rest("listener/" + id)).then().statusCode(200);
        as("admin").get(rest("listener/" + id)).then().body("listenerName", equalTo("renamed"),
                "eventIdList", equalTo(List.of(2)), "allIssueTypes", equalTo(true));

        as("admin").delete(rest("listener/" + id)).then().statusCode(200);
        // After deletion the id answers 404 and the list is empty.
        as("admin").get(rest("listener/" + id)).then().statusCode(404);
        as("admin").get(rest("listener")).then().body("", empty());
    }

    @Test
    public void issueEventCallsOnlyTheListenersOfItsEventProjectAndIssueType() {
        // nanoTime in the URL keeps each run's recorded calls apart.
        String base = rest("test/store?event=" + System.nanoTime());
        // Each of the five listeners differs from a match in one filter, so a new task in project
        // 10000 must reach only created-demo and created-anywhere.
        create(listener("created-demo", "[1]", "[10000]", "[]", base + "&created={{issue.key}}", false));
        create(listener("created-bugs", "[1]", "[10000]", "[1]", base + "&bugs={{issue.key}}", false));
        create(listener("updated-demo", "[2]", "[10000]", "[]", base + "&updated={{issue.key}}", false));
        create(listener("created-other", "[1]", "[10001]", "[]", base + "&other={{issue.key}}", false));
        create(listener("created-anywhere", "[1]", "[]", "[]", base + "&anywhere={{issue.key}}", false));

        // Creating the issue through the form redirects to it, and the key is the last path
        // segment of Location.
        String created = as("user").formParam("issuetype", "3").formParam("summary", "New task").formParam("description", "")
                .post(url("/secure/Dashboard")).then().statusCode(302).extract().header("Location");
        String key = created.substring(created.lastIndexOf('/') + 1);

        // These listeners are not async, so their calls are recorded by the time the create
        // request returns.
        assertEquals(1, logs("created=" + key).size());
        assertEquals(0, logs("bugs=" + key).size());
        assertEquals(0, logs("updated=" + key).size());
        assertEquals(0, logs("other=" + key).size());
        assertEquals(1, logs("anywhere=" + key).size());
        as("admin").get(page("rest-calls")).then().body(containsString("created=" + key));
    }

    @Test
    public void asyncListenerIsQueuedAndSentByTheQueueJob() {
        // async true makes the event store a waiting context instead of calling at once.
        create(listener("async", "[1]", "[10000]", "[]", rest("test/store?queued={{issue.key}}"), true));

        String key = jira().getJira().createIssue("3", "Queued", "").getKey();

        // Nothing is sent while the context waits; running the queue job then sends it exactly
        // once.
        assertEquals(0, logs("queued=" + key).size());
        assertTrue(waiting(key).isPresent());
        jira().getScheduler().runNow(EIJobScheduler.REST_CONTEXT_QUEUE_JOB);
        assertEquals(1, logs("queued=" + key).size());
    }
}
