/*
 * Checks the call-rest-service post function from configuration to sent call. configure posts the
 * workflow admin form and returns the args stored for the transition, and doExecute runs the
 * configured function directly on a fresh issue, skipping the transition and its licence check.
 * Outcomes are read from call logs and from failed-call and queued records found by URL or issue
 * key through TestHost, and the retry, queue and archive jobs are run on demand through the test
 * host's scheduler.
 */
package com.zalbenex.plugins.jira.easyintegration;

import static com.zalbenex.plugins.jira.easyintegration.TestHost.as;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.component;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.failed;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.jira;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.logs;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.page;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.rest;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.url;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.waiting;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.IssueImpl;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLog;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLogArchive;
import com.zalbenex.plugins.jira.easyintegration.job.EIJobScheduler;
import com.zalbenex.plugins.jira.easyintegration.license.LicenseValidator;
import com.zalbenex.plugins.jira.easyintegration.service.CredentialService;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;
import com.zalbenex.plugins.jira.easyintegration.workflow.postfunction.AbstractRestCallerPostFunction;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;

public class CallRestServicePostFunctionTest {
    /**
     * The key under which the function is configured and then looked up again in doExecute.
     */
    private static final String FUNCTION = "call-rest-service-post-function";

    private IssueImpl issue;

    @Before
    public void setUp() {
        // Clearing the configured functions makes the last entry configure reads this test's own;
        // each test also gets a new issue.
        jira().getTransitionFunctions().clear();
        issue = jira().getJira().createIssue("1", "Printer on fire", "It burns.");
    }

    /** Configures the post function on the transition through the workflow page; gives its stored args. */
    private Map<String, String> configure(String url, String method, String condition, String... more) {
        // Form defaults: no headers, body or parameters and no authorization; values given in more
        // replace them.
        Map<String, String> form = new HashMap<>(Map.of("function", FUNCTION, "index", "", "condition", condition,
                "url", url, "method", method, "headers", "", "jsonContent", "", "contextParameters", "",
                "authorizationType", "None", "credentialId", ""));
        // more is read as name, value pairs, so "async", "true" sets async; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            form.put(more[i], more[i + 1]);
        }
        as("admin").formParams(form).post(url("/secure/admin/workflow")).then().statusCode(200);
        List<JiraStandIn.ConfiguredFunction> functions = jira().getTransitionFunctions();
        // The last configured function is the one just posted.
        return functions.get(functions.size() - 1).args();
    }

    /** Runs the function behind the licence check, as the transition would with a valid licence. */
    private void doExecute(Map<String, String> args) throws Exception {
        // The transient vars hold the issue and an empty comment, as a transition would pass them.
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        transientVars.put("comment", "");
        ((AbstractRestCallerPostFunction) jira().getWorkflowFunctions().get(FUNCTION).function())
                .doExecute(transientVars, new HashMap<>(args), null);
    }

    /**
     * The transition itself goes through and redirects, but with no valid licence the call is
     * never made, so nothing is logged for the URL.
     */
    @Test
    public void transitionWithoutLicenceCallsNothing() {
        // nanoTime keeps the URL unique, so logs(target) counts only calls from this test.
        String target = rest("test/store?unlicensed=" + System.nanoTime());
        configure(target, "GET", "return true");

        as("admin").formParam("comment", "").post(url("/secure/WorkflowTransition?key=" + issue.getKey()))
                .then().statusCode(302);

        assertTrue(component(LicenseValidator.class).isNotValid());
        assertEquals(0, logs(target).size());
    }

    @Test
    public void callIsSentWithPlaceholdersFilledLoggedAndSetsTheCustomField() throws Exception {
        // {{issue.key}} and {{greeting}} are filled in, where greeting is a context parameter
        // built from ${issue.key}; for an issue key K the logged URL ends in
        // ?key=K&greeting=hello-K and the header X-Greeting is hello-K.
        Map<String, String> args = configure(rest("test/post?key={{issue.key}}&greeting={{greeting}}"), "POST",
                "return issue.summary.contains('fire')",
                "headers", "X-Issue={{issue.key}}\nX-Greeting={{greeting}}",
                "jsonContent", "{\"summary\":\"{{issue.summary}}\",\"greeting\":\"{{greeting}}\"}",
                "contextParameters", "greeting=hello-${issue.key}",
                "updateCustomFieldValue", "true", "customFieldId", "customfield_10000", "jsonPath", "[1]");

        doExecute(args);

        // Found by a URL fragment holding this issue's key, so exactly one log must match.
        List<EIRestLog> logs = logs("key=" + issue.getKey());
        assertEquals(1, logs.size());
        EIRestLog log = logs.get(0);
        assertEquals(rest("test/post?key=" + issue.getKey() + "&greeting=hello-" + issue.getKey()), log.getUrl());
        // Logged headers keep name and value apart with @@=@@, as in X-Issue@@=@@K.
        assertThat(log.getHeaders(), containsString("X-Issue@@=@@" + issue.getKey()));
        assertThat(log.getHeaders(), containsString("X-Greeting@@=@@hello-" + issue.getKey()));
        assertEquals("{\"summary\":\"Printer on fire\",\"greeting\":\"hello-" + issue.getKey() + "\"}", log.getBody());
        assertEquals(200, log.getStatusCode());
        // jsonPath "[1]" picks the second element of the answer, "IM23456", which is written into
        // customfield_10000 of the issue.
        assertEquals("IM23456", issue.getCustomFieldValue(jira().getJira().getCustomFieldObject("customfield_10000")));
        as("admin").get(page("rest-calls")).then().body(containsString("key=" + issue.getKey()));
    }

    @Test
    public void conditionReturningFalseCallsNothing() throws Exception {
        String target = rest("test/store?skipped=" + System.nanoTime());
        // The condition is false for this summary, so nothing is called or logged.
        doExecute(configure(target, "GET", "return issue.summary == 'something else'"));

        assertEquals(0, logs(target).size());
    }

    @Test
    public void basicAuthUsesTheStoredCredential() throws Exception {
        // A null id makes saveCredential add a new credential; its name then leads to the stored
        // id.
        String good = component(CredentialService.class).saveCredential(null, "jira-admin", "admin", "admin").getCredentialName();
        Integer goodId = component(DatabaseService.class).getCredentialByName(good).getID();
        Integer badId = component(DatabaseService.class).getCredentialByName(
                component(CredentialService.class).saveCredential(null, "jira-wrong", "admin", "wrong").getCredentialName()).getID();

        String target = rest("cache?auth=" + System.nanoTime());
        // System.out is captured only during the good call and put back in finally, whatever
        // happens.
        PrintStream out = System.out;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setOut(new PrintStream(logged, true));
        try {
            doExecute(configure(target + "&credential=good", "GET", "return true",
                    "authorizationType", "Basic", "credentialId", goodId.toString()));
        } finally {
            System.setOut(out);
        }
        // The Authorization header shows in the output, but never as the encoded admin:admin
        // value.
        assertThat(logged.toString(), containsString("Authorization="));
        assertThat(logged.toString(), not(containsString(Base64.getEncoder().encodeToString("admin:admin".getBytes()))));
        doExecute(configure(target + "&credential=bad", "GET", "return true",
                "authorizationType", "Basic", "credentialId", badId.toString()));

        // The cache resource answers 200 to the right password and 401 to the wrong one, so each
        // call used its own credential.
        assertEquals(200, logs(target + "&credential=good").get(0).getStatusCode());
        assertEquals(401, logs(target + "&credential=bad").get(0).getStatusCode());
    }

    @Test
    public void failedCallShowsOnTheFailedCallsPageAndIsRetriedUpToTheLimit() throws Exception {
        // Nothing is expected to answer on port 1, so the call fails and is kept with a retry
        // count of 0.
        String target = "http://localhost:1/retry-" + System.nanoTime();
        doExecute(configure(target, "GET", "return true"));
        as("admin").get(page("failed-calls")).then().body(containsString(target));
        assertEquals(0, (int) failed(target).orElseThrow().getRetryCount());

        // With limit 2 the job recalls while the count is below it: run one takes it from 0 to 1,
        // run two from 1 to 2, run three skips it, leaving count 2 and three logs, the first call
        // plus two retries.
        component(ParameterService.class).saveParameter(ParameterEnum.FAILED_REST_CALL_LIMIT, "2");
        try {
            for (int run = 0; run < 3; run++) {
                assertTrue(jira().getScheduler().runNow(EIJobScheduler.FAILED_REST_RETRY_JOB));
            }
        } finally {
            // Saving empty restores the default limit for later tests.
            component(ParameterService.class).saveParameter(ParameterEnum.FAILED_REST_CALL_LIMIT, "");
        }
        assertEquals(2, (int) failed(target).orElseThrow().getRetryCount());
        assertEquals(3, logs(target).size());
    }

    @Test
    public void recalledCallKeepsItsBasicAuthAndOneWithoutCredentialGoesWithout() throws Exception {
        Integer credentialId = component(DatabaseService.class).getCredentialByName(
                component(CredentialService.class).saveCredential(null, "recall-robot", "robot", "s3cret").getCredentialName()).getID();
        // Port 0 gives a free port; the socket closes at once so both calls below fail and are
        // kept.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String target = "http://localhost:" + port + "/recall-";
        doExecute(configure(target + "basic", "GET", "return true", "authorizationType", "Basic", "credentialId", credentialId.toString()));
        doExecute(configure(target + "none", "GET", "return true"));

        Map<String, String> seen = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", which the last check
            // expects.
            seen.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            // Answers 200 with the 2-byte body "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            for (String auth : List.of("basic", "none")) {
                // Recalls run one by one; each must succeed and remove its failed record.
                as("admin").get(rest("recallRest/" + failed(target + auth).orElseThrow().getID())).then().body("success", equalTo(true));
                assertFalse(failed(target + auth).isPresent());
            }
        } finally {
            server.stop(0);
        }
        // The recalled call must carry Basic with the Base64 of robot:s3cret from the stored
        // credential, and the other none.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("robot:s3cret".getBytes()), seen.get("/recall-basic"));
        assertEquals("null", seen.get("/recall-none"));
    }

    /**
     * With async the call is queued by issue key instead of sent; only the queue job sends and
     * logs it, after which the queued row is gone.
     */
    @Test
    public void asyncCallIsQueuedAndSentByTheQueueJob() throws Exception {
        String target = rest("test/store?async={{issue.key}}");
        doExecute(configure(target, "GET", "return true", "async", "true"));

        assertEquals(0, logs("async=" + issue.getKey()).size());
        assertTrue(waiting(issue.getKey()).isPresent());

        jira().getScheduler().runNow(EIJobScheduler.REST_CONTEXT_QUEUE_JOB);

        assertFalse(waiting(issue.getKey()).isPresent());
        assertEquals(200, logs("async=" + issue.getKey()).get(0).getStatusCode());
    }

    @Test
    public void queuedCallThatFailsStaysQueuedWithItsFailureCounted() throws Exception {
        doExecute(configure("http://localhost:1/queued", "GET", "return true", "async", "true"));

        jira().getScheduler().runNow(EIJobScheduler.REST_CONTEXT_QUEUE_JOB);

        // One job run counts one failure and leaves the row queued; it is deleted afterwards so
        // later queue runs do not pick it up.
        assertEquals(1, waiting(issue.getKey()).orElseThrow().getFailCount());
        component(DatabaseService.class).deleteRestContext(waiting(issue.getKey()).orElseThrow());
    }

    @Test
    public void archiveJobMovesLogsOlderThanAMonth() {
        String target = rest("test/store?old=" + System.nanoTime());
        DatabaseService databaseService = component(DatabaseService.class);
        EIRestLog old = databaseService.saveRestCall("DEMO-1", target, "GET", "", null, 200, "[]", null);
        // The creation date is moved two months back and saved, so this log is older than a month;
        // the second log stays recent.
        old.setDateCreated(new LocalDate().minusMonths(2).toDate());
        old.save();
        EIRestLog recent = databaseService.saveRestCall("DEMO-1", target + "&recent", "GET", "", null, 200, "[]", null);

        jira().getScheduler().runNow(EIJobScheduler.REST_LOG_ARCHIVE_JOB);

        // The old log leaves the log table while the recent one stays.
        assertEquals(0, component(ActiveObjects.class).find(EIRestLog.class, "ID = ?", old.getID()).length);
        assertEquals(1, component(ActiveObjects.class).find(EIRestLog.class, "ID = ?", recent.getID()).length);
        // The archived copy is found by URL and keeps its date and status 200.
        EIRestLogArchive archived = Arrays.stream(component(ActiveObjects.class).find(EIRestLogArchive.class))
                .filter(archive -> target.equals(archive.getUrl())).findFirst().orElseThrow();
        assertTrue(archived.getDateCreated().before(new Date()));
        assertEquals(200, archived.getStatusCode());
    }
}
