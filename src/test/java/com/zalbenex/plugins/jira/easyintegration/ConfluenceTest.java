/*
 * Exercises the Confluence page post function end to end, talking to Confluence through its REST
 * API and to Jira through the TestHost helpers. Before each test, setUp creates a labelled
 * template page and a parent page whose titles share a fresh prefix, and saves Confluence
 * credentials in the plugin. Each test then configures the post function through the workflow
 * admin form, runs it directly or through a transition, and finds the resulting pages by title.
 * The per-test prefix keeps pages left by other tests out of every title search.
 */
package com.zalbenex.plugins.jira.easyintegration;

import static com.zalbenex.plugins.jira.easyintegration.TestHost.as;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.confluence;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.jira;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.page;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.rest;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.url;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.IssueImpl;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.zalbenex.plugins.jira.easyintegration.workflow.postfunction.AbstractRestCallerPostFunction;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;
import io.restassured.specification.RequestSpecification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.JiraStandIn;

public class ConfluenceTest {
    /**
     * Key under which the post function is both saved through the admin form and looked up among
     * the host's workflow functions in run.
     */
    private static final String FUNCTION = "create-confluence-page-post-function";

    private String unique;
    private String templateId;
    private String parentId;

    /**
     * Each direct Confluence request authenticates preemptively with basic credentials and sends
     * JSON; setUp saves the same credentials into the plugin.
     */
    private static RequestSpecification confluenceApi() {
        return RestAssured.given().auth().preemptive().basic("confluence", "secret").contentType(ContentType.JSON);
    }

    /**
     * Creates a page in space DOC with its body in storage format and returns the id the server
     * reports; any status other than 200 fails the test.
     */
    private static String createPage(String title, String body) {
        return confluenceApi().body(Map.of("type", "page", "title", title, "space", Map.of("key", "DOC"),
                        "body", Map.of("storage", Map.of("value", body, "representation", "storage"))))
                .post(confluence().getUrl() + "/rest/api/content").then().statusCode(200).extract().path("id");
    }

    /**
     * Searches with CQL for pages whose title matches the text, with the trailing ~ kept inside
     * the quoted value, and returns the content map of each hit, from which callers read id and
     * count results.
     */
    private static List<Map<String, Object>> pagesTitled(String text) {
        return confluenceApi().queryParam("cql", "type=page and title ~ \"" + text + "~\"")
                .get(confluence().getUrl() + "/rest/api/search").then().statusCode(200).extract().path("results.content");
    }

    @Before
    public void setUp() {
        // nanoTime gives every test a new prefix such as T123456789, so title searches only see
        // pages made by that test.
        unique = "T" + System.nanoTime();
        // The {{issue.key}}, {{issue.summary}} and {{issue.description}} placeholders must be
        // filled in on the created page, as createsPageUnderTheParentWithLabelsAndLink checks.
        templateId = createPage(unique + " template", "<p>Issue {{issue.key}}: {{issue.summary}}</p>{{issue.description}}");
        // The created page is later expected to carry exactly these two labels, release and notes.
        confluenceApi().body(List.of(Map.of("prefix", "global", "name", "release"), Map.of("prefix", "global", "name", "notes")))
                .post(confluence().getUrl() + "/rest/api/content/" + templateId + "/label").then().statusCode(200);
        parentId = createPage(unique + " parent", "<p>Parent</p>");
        // Saves the base URL (with a trailing slash) and the credentials on the plugin's
        // Confluence settings page, which the Credential connection type uses.
        as("admin").formParam("confluenceBaseUrl", confluence().getUrl() + "/").formParam("username", "confluence")
                .formParam("password", "secret").post(page("confluence")).then().statusCode(200);
        // Empties the saved functions so configure can take the last entry as the one it just
        // saved and edit=0 and edit=1 refer to this test's saves.
        jira().getTransitionFunctions().clear();
    }

    @Test
    public void searchFindsPagesAndTheirSpaceByCredentialAndByApplicationLink() {
        // Both connection types must give the same search and space results.
        for (String connectionType : new String[]{"Credential", "Application Link"}) {
            // The lowercased prefix must still find both pages, and the template's id comes back
            // as a number equal to the string id returned at creation.
            as("admin").queryParam("q", unique.toLowerCase()).queryParam("connectionType", connectionType)
                    .get(rest("searchconfluence")).then().statusCode(200)
                    .body("title", containsInAnyOrder(unique + " template", unique + " parent"),
                            "find { it.title.endsWith('template') }.id", equalTo(Integer.parseInt(templateId)));
            as("admin").queryParam("connectionType", connectionType).get(rest("searchconfluence/spaceof/" + templateId))
                    .then().statusCode(200).body("key", equalTo("DOC"));
        }
        // Without a connectionType parameter the search must answer an empty list, even for the
        // exact prefix.
        as("admin").queryParam("q", unique).get(rest("searchconfluence")).then().body("", equalTo(List.of()));
    }

    /**
     * Saves a post-function configuration through the workflow admin form and returns the
     * arguments the host stored for it. The values in more are key and value pairs that override
     * the defaults; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private Map<String, String> configure(String connectionType, String applicationLink, String... more) {
        // The default title mixes both placeholder styles, so for issue DEMO-2 with summary Ship
        // it expands to T123 DEMO-2 Ship by Credential.
        Map<String, String> form = new HashMap<>(Map.of("condition", "return true",
                "connectionType", connectionType, "applicationLink", applicationLink, "pageId", templateId,
                "spaceKey", "DOC", "parentPageId", parentId, "pageTitle", unique + " {{issue.key}} ${issue.summary} by " + connectionType,
                "jsonContent", "", "contextParameters", ""));
        for (int i = 0; i < more.length; i += 2) {
            form.put(more[i], more[i + 1]);
        }
        as("admin").formParam("function", FUNCTION).formParam("index", "").formParams(form).formParam("pageLink", "true")
                .post(url("/secure/admin/workflow")).then().statusCode(200);
        // Because setUp cleared the list, its last entry belongs to this call.
        List<JiraStandIn.ConfiguredFunction> functions = jira().getTransitionFunctions();
        return functions.get(functions.size() - 1).args();
    }

    @Test
    public void postFunctionViewShowsThePagesAndTheTransitionWithoutLicenceCreatesNothing() {
        configure("Credential", "");
        // The function view lists the template and parent titles and the licence warning.
        as("admin").get(url("/secure/admin/workflow")).then().statusCode(200)
                .body(containsString("<span class=\"template\">" + unique + " template</span>"),
                        containsString("<span class=\"parent\">" + unique + " parent</span>"),
                        containsString("No valid licence installed"));
        // edit=0 opens the first saved function's form, which must be prefilled with the template
        // id and offer the application link option.
        as("admin").get(url("/secure/admin/workflow?edit=0")).then()
                .body(containsString("value=\"" + templateId + "\""), containsString("option value=\"confluence-standin\""));

        // The transition redirects with 302, but with no licence no page is created, so only the
        // template and parent match the prefix.
        as("admin").formParam("comment", "").post(url("/secure/WorkflowTransition?key=DEMO-1")).then().statusCode(302);

        assertEquals(2, pagesTitled(unique).size());

        // Blank pageId and parentPageId saved as the second function (edit=1) must come back as an
        // empty value.
        configure("Credential", "", "pageId", "", "parentPageId", "");
        as("admin").get(url("/secure/admin/workflow?edit=1")).then().statusCode(200).body(containsString("name=\"pageId\" value=\"\""));
    }

    @Test
    public void pageIsCreatedFromTheTemplateByCredential() throws Exception {
        createsPageUnderTheParentWithLabelsAndLink("Credential", "", confluence().getUrl());
    }

    @Test
    public void pageIsCreatedFromTheTemplateByApplicationLink() throws Exception {
        createsPageUnderTheParentWithLabelsAndLink("Application Link", "confluence-standin", confluence().getUrl());
    }

    /** Runs the configured function on the issue behind the licence check, as the user (none for null); gives the new page's id. */
    private String run(IssueImpl issue, String connectionType, String applicationLink, String user) throws Exception {
        // The post function reads the issue and an empty comment from these transient variables.
        Map<String, Object> transientVars = new HashMap<>(Map.of("issue", issue, "comment", ""));
        // Sets the current user for the call, using the name as the password; the finally block
        // resets it so later code does not run as this user.
        jira().getUsers().setCurrent(jira().getUsers().authenticate(user, user));
        try {
            ((AbstractRestCallerPostFunction) jira().getWorkflowFunctions().get(FUNCTION).function())
                    .doExecute(transientVars, new HashMap<>(configure(connectionType, applicationLink)), null);
        } finally {
            jira().getUsers().setCurrent(null);
        }
        // The prefix plus issue key must match exactly one page, whose id is read as a string.
        List<Map<String, Object>> created = pagesTitled(unique + " " + issue.getKey());
        assertEquals(1, created.size());
        return (String) created.get(0).get("id");
    }

    @Test
    public void pageIsCreatedWithoutTheIssueLinkWhenTheUserMayNotLinkIssues() throws Exception {
        // Run with no user, the page is still created (run asserts one hit), but no remote link is
        // added to the issue.
        IssueImpl issue = jira().getJira().createIssue("3", "Unlinked", "");
        run(issue, "Credential", "", null);
        assertEquals(List.of(), jira().getJira().getRemoteLinks(issue.getId()));
    }

    private void createsPageUnderTheParentWithLabelsAndLink(String connectionType, String applicationLink, String baseUrl)
            throws Exception {
        // The summary and description contain quotes and a literal $issue.key. These must reach
        // the title and body unchanged, so only the configured placeholders are replaced.
        IssueImpl issue = jira().getJira().createIssue("3", "Ship \"1.0\" after $issue.key", "Release it after $issue.key.");
        String id = run(issue, connectionType, applicationLink, "admin");
        JsonPath page = confluenceApi().get(confluence().getUrl() + "/rest/api/content/" + id + "?expand=body.storage").jsonPath();
        // For example, the title becomes T123 DEMO-5 Ship "1.0" after $issue.key by Credential.
        assertEquals(unique + " " + issue.getKey() + " Ship \"1.0\" after $issue.key by " + connectionType, page.getString("title"));
        assertEquals("<p>Issue " + issue.getKey() + ": Ship \"1.0\" after $issue.key</p><p>Release it after $issue.key.</p>",
                page.getString("body.storage.value"));
        // The configured parent must be the new page's first ancestor.
        assertEquals(parentId, page.getString("ancestors[0].id"));
        confluenceApi().get(confluence().getUrl() + "/rest/api/content/" + id + "/label").then()
                .body("results.name", containsInAnyOrder("release", "notes"));
        List<RemoteIssueLink> links = jira().getJira().getRemoteLinks(issue.getId());
        assertEquals(1, links.size());
        // The single remote link points to the viewpage URL of the new page, built on the
        // Confluence base URL.
        assertEquals(baseUrl + "/pages/viewpage.action?pageId=" + id, links.get(0).getUrl());
        as("admin").get(url("/browse/" + issue.getKey())).then().body(containsString(unique + " " + issue.getKey() + " Ship"));
        // The template, the parent and the new page all carry the prefix, so at least three must
        // match.
        assertTrue(pagesTitled(unique).size() >= 3);
    }
}
