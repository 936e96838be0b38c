/*
 * Talks to Confluence's REST API by one of two routes: basic-auth requests built with RestAssured
 * against a base URL and account read from ParameterService, or authenticated requests made
 * through a Jira application link. The public dispatch methods choose the route from
 * ConfluenceIntegrationEnum, with APPLICATION_LINK taking the link and every other value taking
 * the credentials. The credential create, search and lookup methods demand status 200 and throw
 * otherwise. The link methods catch errors, log them and return null or an empty list instead. It
 * also renders page JSON from templates through Velocity and adds remote links from Jira issues to
 * pages.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.net.Request;
import com.atlassian.velocity.VelocityManager;
import com.zalbenex.plugins.jira.easyintegration.constant.ConfluenceIntegrationEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.dto.ApplicationLinkDto;
import com.zalbenex.plugins.jira.easyintegration.dto.ConfluencePageDto;
import com.zalbenex.plugins.jira.easyintegration.dto.ConfluencePageLabelDto;
import com.zalbenex.plugins.jira.easyintegration.dto.ConfluenceSpaceDto;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;
import com.zalbenex.plugins.jira.easyintegration.service.common.ContentString;
import com.zalbenex.plugins.jira.easyintegration.util.EILogger;
import com.zalbenex.plugins.jira.easyintegration.util.FileUtil;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

public class ConfluenceService extends AbstractService {

    private static final EILogger LOGGER = EILogger.getEILogger(ConfluenceService.class);

    private final ReadOnlyApplicationLinkService applicationLinkService;
    /**
     * Supplies the Confluence base URL, username and password that ConfluenceToken and
     * credentialDefined read on each use.
     */
    private final ParameterService parameterService;
    private final RemoteIssueLinkService remoteIssueLinkService;
    private final JiraAuthenticationContext authenticationContext;

    public ConfluenceService(ReadOnlyApplicationLinkService applicationLinkService, ParameterService parameterService,
                             RemoteIssueLinkService remoteIssueLinkService,
                             JiraAuthenticationContext authenticationContext) {
        this.applicationLinkService = applicationLinkService;
        this.parameterService = parameterService;
        this.remoteIssueLinkService = remoteIssueLinkService;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Requests the page with expand=body.storage so the storage-format XML is included, then
     * returns the text found at body.storage.value.
     */
    public String getPageContentWithCredential(Long pageId) {
        // A fresh token is built on each call, so changed parameters take effect on the next
        // request without a restart.
        ConfluenceToken token = new ConfluenceToken();

        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .when()
                .get(String.format("%s/rest/api/content/%d?expand=body.storage", token.baseUrl, pageId));

        JsonPath json = r.jsonPath();
        LOGGER.debug(String.format("Confluence page json result: %s", r.getBody().print()));
        StringBuffer result = new StringBuffer();
        result.append(json.getString("body.storage.value"));
        return result.toString();
    }

    /**
     * Generate json content for Create Confluence Page rest API request
     *
     * @param jsonTemplate template json file path or template file path
     * @param spaceKey     Confluence Space Key
     * @param parentPageId Parent ConfluencePage Id
     * @param pageTitle    Confluence page title
     * @param xmlContent   Confluence page content as xml
     * @param context      Object values for dynamic velocity variable
     * @return json content with velocity values injected
     */
    public String producePageContent(String jsonTemplate, String spaceKey, String parentPageId, String pageTitle, String xmlContent, Map<String, Object> context) {
        VelocityManager velocityManager = ComponentAccessor.getVelocityManager();
        // A value ending in .json is loaded as a file path; anything else is used as the template
        // text itself, so an inline template must not end with .json.
        String template = StringUtils.endsWith(jsonTemplate, ".json") ?
                FileUtil.getFileContent(jsonTemplate) : jsonTemplate;

        // Title and body are rendered against the caller's context before they go into the
        // template. jsonEscape runs last, so values injected by Velocity are escaped as well.
        ContentString pageTitleContent = new ContentString(velocityManager, context, pageTitle);
        pageTitleContent.replaceDoubleCurlyBracketToVelocityFormat();
        pageTitleContent.injectDynamicContent();
        pageTitleContent.jsonEscape();

        ContentString pageBodyContent = new ContentString(velocityManager, context, xmlContent);
        pageBodyContent.replaceDoubleCurlyBracketToVelocityFormat();
        // Only the body gets wikiRenderForSpecificFields, placed after the bracket conversion and
        // before the context is injected.
        pageBodyContent.wikiRenderForSpecificFields();
        pageBodyContent.injectDynamicContent();
        pageBodyContent.jsonEscape();

        // The template pass resolves variables only against these four keys, so a template can use
        // pageTitle, spaceKey, parentPageId and body but none of the caller's context.
        Map<String, Object> params = new HashMap<>();
        params.put("pageTitle", pageTitleContent.getContent());
        params.put("spaceKey", spaceKey);
        params.put("parentPageId", parentPageId);
        params.put("body", pageBodyContent.getContent());

        // No jsonEscape on this pass: the already escaped title and body are inserted into the
        // template as they are.
        ContentString templateContent = new ContentString(velocityManager, params, template);
        templateContent.replaceDoubleCurlyBracketToVelocityFormat();
        templateContent.injectDynamicContent();

        return templateContent.getContent();
    }

    /**
     * Maps the results array of the page's label endpoint to DTOs; createConfluenceLabel posts
     * this list to a new page.
     */
    public List<ConfluencePageLabelDto> getPageLabelWithCredential(Long pageId) {
        ConfluenceToken token = new ConfluenceToken();
        //Get all labels
        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .when()
                .get(String.format("%s/rest/api/content/%d/label", token.baseUrl, pageId));

        JsonPath jsonpath = r.jsonPath();
        return jsonpath.getList("results", ConfluencePageLabelDto.class);
    }

    /**
     * A null connectionType returns null without contacting Confluence. APPLICATION_LINK goes
     * through the link, and any other value uses the stored credentials.
     */
    public String getPageContent(Long pageId, ConfluenceIntegrationEnum connectionType, String appLink) {
        if (null == connectionType)
            return  null;
        return connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK) ? getPageContentWithAppLink(pageId, appLink) : getPageContentWithCredential(pageId);
    }

    /**
     * On failure, the link route returns null, while the credential route throws when the status
     * is not 200.
     */
    public ConfluencePageDto createConfluencePage(String jsonContent, ConfluenceIntegrationEnum connectionType, String appLink) {
        if (null == connectionType)
            return  null;
        if (connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK)) {
            return createConfluencePageWithAppLink(jsonContent, appLink);
        } else { // Create page with Confluence credentials
            return createPageWithCredential(jsonContent);
        }
    }

    /**
     * Copies the labels of page pageId onto newPageDto by reading them and posting the same list,
     * both over the chosen route. A null connectionType does nothing.
     */
    public void createConfluenceLabel(ConfluencePageDto newPageDto, Long pageId,
                              ConfluenceIntegrationEnum connectionType, String appLink) {
        if (null == connectionType)
            return;
        if (connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK)) {
            List<ConfluencePageLabelDto> labelResults = getPageLabelWithAppLink(pageId, appLink);
            //Create labels
            createLabelWithAppLink(newPageDto, labelResults, appLink);
        } else { // Create page label with Confluence credentials
            List<ConfluencePageLabelDto> labelResults = getPageLabelWithCredential(pageId);
            //Create labels
            createLabelWithCredential(newPageDto, labelResults);
        }
    }

    /**
     * A null connectionType gives an empty list rather than null, which matches the link route's
     * failure result.
     */
    public List<ConfluencePageDto> searchPage(String q,
                                              ConfluenceIntegrationEnum connectionType, String appLink) {
        if (null == connectionType)
            return  new ArrayList<>();
        return connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK) ? searchPagesWithAppLink(q, appLink) : searchPagesWithCredential(q);
    }

    public ConfluencePageDto getPageById(Long pageId,
                                       ConfluenceIntegrationEnum connectionType, String appLink) {
        if (null == connectionType)
            return  null;
        return connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK) ? getPageByPageIdWithAppLink(pageId, appLink) : getPageByIdWithCredential(pageId);
    }

    public ConfluenceSpaceDto findSpaceOfPage(Long pageId,
                                              ConfluenceIntegrationEnum connectionType, String appLink) {
        if (null == connectionType)
            return  null;
        return connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK) ? findSpaceOfPageIdWithAppLink(pageId, appLink) : findSpaceOfPageByIdWithCredential(pageId);
    }

    /**
     * Posts the JSON body to /rest/api/content. Any status other than 200 makes statusCode(200)
     * throw, so the caller sees an exception, never null.
     */
    public ConfluencePageDto createPageWithCredential(String jsonContent) {
        ConfluenceToken token = new ConfluenceToken();

        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .contentType(ContentType.JSON)
                .body(jsonContent)
                .when()
                .post(String.format("%s/rest/api/content", token.baseUrl));

        r.then().statusCode(200);
        return new ConfluencePageDto(r.jsonPath());
    }

    public void createLabelWithCredential(ConfluencePageDto newPageDto, List<ConfluencePageLabelDto> labelResults) {
        // Returns before a token is built, so an empty label list causes no parameter reads and no
        // request.
        if (labelResults.isEmpty()) return;
        ConfluenceToken token = new ConfluenceToken();

        // The label DTO list is serialized by RestAssured as the JSON request body.
        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .contentType(ContentType.JSON)
                .body(labelResults)
                .when()
                .post(String.format("%s/rest/api/content/%d/label", token.baseUrl, newPageDto.getId()));

        r.then().statusCode(200);
    }

    public List<ConfluencePageDto> searchPagesWithCredential(String q) {
        ConfluenceToken token = new ConfluenceToken();

        // Trailing "~" inside the quotes makes this a fuzzy title match. Backslashes and quotes in
        // q are escaped first, so q = ab"c gives: type=page and title ~ "ab\"c~". The CQL goes as a
        // query parameter, which RestAssured encodes.
        String cql = String.format("type=page and title ~ \"%s~\"", escapeCqlString(q));
        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .contentType(ContentType.JSON)
                .queryParam("cql", cql)
                .when()
                .get(String.format("%s/rest/api/search", token.baseUrl));

        r.then().statusCode(200);
        JsonPath jsonpath = r.jsonPath();
        // results.content selects the content object of each search hit, giving one DTO per hit.
        return jsonpath.getList("results.content", ConfluencePageDto.class);
    }

    public ConfluenceSpaceDto findSpaceOfPageByIdWithCredential(Long pageId) {
        ConfluenceToken token = new ConfluenceToken();

        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .contentType(ContentType.JSON)
                .when()
                .get(String.format("%s/rest/api/content/%d", token.baseUrl, pageId));

        r.then().statusCode(200);
        JsonPath jsonpath = r.jsonPath();
        // The space comes from the space object nested in the page response.
        return jsonpath.getObject("space", ConfluenceSpaceDto.class);
    }

    public ConfluencePageDto getPageByIdWithCredential(Long pageId) {
        ConfluenceToken token = new ConfluenceToken();

        Response r = RestAssured.given()
                .auth()
                .preemptive().basic(token.username, token.password)
                .contentType(ContentType.JSON)
                .when()
                .get(String.format("%s/rest/api/content/%d", token.baseUrl, pageId));

        r.then().statusCode(200);
        // Unlike the link route, which builds the DTO from a JsonPath, this route deserializes the
        // whole response body with as().
        return r.as(ConfluencePageDto.class);
    }

    /**
     * Create confluence page via given Confluence Application Link
     *
     * @param jsonContent request body
     * @param appLink     Linked Confluence Application Link
     * @return Created Confluence Page Dto
     */
    public ConfluencePageDto createConfluencePageWithAppLink(String jsonContent, String appLink) {
        // Null means no link resolved; getApplicationLinkRequestFactory has already logged that.
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return null;

        try {
            String response = applicationLinkRequestFactory.createRequest(Request.MethodType.POST, "rest/api/content")
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .setRequestBody(jsonContent)
                    .execute();

            JsonPath jsonpath = new JsonPath(response);
            return new ConfluencePageDto(jsonpath);
        } catch (Exception e) {
            // Any exception is logged without its stack trace and turned into null.
            LOGGER.error("Error while create confluence page via application link");
            return null;
        }
    }

    /**
     * A null or empty appLink falls back to the primary Confluence link; otherwise appLink is
     * parsed as an ApplicationId. Either lookup may give null, and callers check for it.
     */
    private ReadOnlyApplicationLink getConfluenceApplicationLink(String appLink) {
        ReadOnlyApplicationLink confluenceLink;
        if (StringUtils.isEmpty(appLink)) {
            confluenceLink = getPrimaryConfluenceLink();
        } else {
            ApplicationId confluenceId = new ApplicationId(appLink);
            confluenceLink = this.applicationLinkService.getApplicationLink(confluenceId);
        }
        return confluenceLink;
    }

    /**
     * Returns null, after logging, when no link resolves. Each link method treats that null as
     * failure and returns its own empty result: null, an empty list, or no action.
     */
    private ApplicationLinkRequestFactory getApplicationLinkRequestFactory(String appLink) {
        ReadOnlyApplicationLink confluenceApplicationLink = getConfluenceApplicationLink(appLink);

        if (null == confluenceApplicationLink) {
            LOGGER.error("Couldn't find any confluence application link");
            return null;
        }
        return confluenceApplicationLink.createAuthenticatedRequestFactory();
    }

    /**
     * Find space key where confluence pageId belongs to.
     * We are using Confluence Application Link API
     *
     * @param pageId
     * @param appLink
     * @return ConfluenceSpaceDto
     */
    public ConfluenceSpaceDto findSpaceOfPageIdWithAppLink(Long pageId, String appLink) {
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return  null;

        String uri = String.format("rest/api/content/%d", pageId);
        try {
            String response = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, uri)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .execute();

            JsonPath jsonpath = new JsonPath(response);
            // As on the credential route, the space is read from the page's nested space object.
            return jsonpath.getObject("space", ConfluenceSpaceDto.class);
        } catch (Exception e) {
            LOGGER.error(String.format("Error while find space key for confluence page Id is %s via application link", pageId));
            return null;
        }
    }

    /**
     * Returns confluence search result that match against given q parameter
     * We are using Confluence Application Link API
     *
     * @param q query string
     * @return list of ConfluencePageDto
     */
    public List<ConfluencePageDto> searchPagesWithAppLink(String q, String appLink) {
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return  new ArrayList<>();

        // The CQL is escaped and then URL-encoded by hand because it is written straight into the
        // request path. For q = ab, the text type=page and title ~ "ab~" is sent as
        // type%3Dpage+and+title+%7E+%22ab%7E%22.
        String cql = encodeURI(String.format("type=page and title ~ \"%s~\"", escapeCqlString(q)));
        try {
            String response = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, String.format("rest/api/search?cql=%s", cql))
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .execute();

            JsonPath jsonpath = new JsonPath(response);
            return jsonpath.getList("results.content", ConfluencePageDto.class);
        } catch (Exception e) {
            // The log message carries the raw query, not the encoded CQL.
            LOGGER.error(String.format("Error while search pages for query %s via application link", q));
            return new ArrayList<>();
        }
    }

    /**
     * Tries to get page by given confluence pageId
     * We are using Confluence Application Link API
     *
     * @param pageId
     * @return confluence page object bu pageId
     */
    public ConfluencePageDto getPageByPageIdWithAppLink(Long pageId, String appLink) {
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return  null;

        String uri = String.format("rest/api/content/%d", pageId);
        try {
            String response = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, uri)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .execute();

            JsonPath jsonpath = new JsonPath(response);
            // The DTO is built from the JsonPath, the same way as after page creation.
            return new ConfluencePageDto(jsonpath);
        } catch (Exception e) {
            LOGGER.error(String.format("Error while try to get page by page Id %s via application link", pageId));
            return null;
        }
    }

    public String getPageContentWithAppLink(Long pageId, String appLink) {
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return  null;

        // Same endpoint and expand option as the credential route, so both routes return the
        // storage-format XML.
        String uri = String.format("rest/api/content/%d?expand=body.storage", pageId);
        try {
            String response = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, uri)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .execute();

            JsonPath jsonpath = new JsonPath(response);
            StringBuffer result = new StringBuffer();
            result.append(jsonpath.getString("body.storage.value"));
            return result.toString();
        } catch (Exception e) {
            LOGGER.error(String.format("Error while try to get page content with page Id is %s via application link"
                    , pageId), e);
            return null;
        }
    }

    public List<ConfluencePageLabelDto> getPageLabelWithAppLink(Long pageId, String appLink) {
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return  new ArrayList<>();

        String uri = String.format("/rest/api/content/%d/label", pageId);
        try {
            String response = applicationLinkRequestFactory.createRequest(Request.MethodType.GET, uri)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .execute();

            JsonPath jsonPath = new JsonPath(response);
            // Any failure yields an empty list, so createConfluenceLabel then posts an empty array
            // through createLabelWithAppLink.
            return jsonPath.getList("results", ConfluencePageLabelDto.class);
        } catch (Exception e) {
            LOGGER.error(String.format("Error while try to get page label content with page Id is %s via application link"
                    , pageId), e);
            return new ArrayList<>();
        }
    }

    /**
     * Unlike the credential version, an empty labelResults is still sent as a request.
     */
    public void createLabelWithAppLink(ConfluencePageDto newPageDto, List<ConfluencePageLabelDto> labelResults,
                                       String appLink) {
        ApplicationLinkRequestFactory applicationLinkRequestFactory = getApplicationLinkRequestFactory(appLink);
        if (null == applicationLinkRequestFactory) return;

        String uri = String.format("rest/api/content/%d/label", newPageDto.getId());
        try {
            ApplicationLinkRequest rq = applicationLinkRequestFactory
                    .createRequest(Request.MethodType.POST, uri)
                    .addHeader("Content-Type", "application/json")
                    .setEntity(labelResults);

            // The handler turns any status other than 200 into a RuntimeException carrying the
            // response body. The catch below logs it and swallows it, so this method returns
            // normally either way.
            rq.execute(response -> {
                if (response.getStatusCode() != 200) {
                    LOGGER.error(String.format("Create confluence page label via application rest request failed status code is %s"
                            , response.getStatusCode()));
                    throw new RuntimeException(response.getResponseBodyAsString());
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error while create confluence page label via application link");
        }
    }

    /**
     * True only when base URL, username and password are all non-empty; these are the same three
     * parameters ConfluenceToken reads.
     */
    public boolean credentialDefined() {
        String baseUrl = parameterService.getParameterValue(ParameterEnum.CONFLUENCE_BASE_URL);
        String username = parameterService.getParameterValue(ParameterEnum.CONFLUENCE_USERNAME);
        String password = parameterService.getParameterValue(ParameterEnum.CONFLUENCE_PASSWORD);

        return StringUtils.isNotEmpty(baseUrl) && StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password);
    }

    public ReadOnlyApplicationLink getPrimaryConfluenceLink() {
        // Can be null when no Confluence link is configured; getApplicationLinkRequestFactory
        // handles that case.
        return this.applicationLinkService.getPrimaryApplicationLink(ConfluenceApplicationType.class);
    }

    public ConfluenceIntegrationEnum getConfluenceIntegrationEnumByName(String name) {
        // Matching uses a case-sensitive equals on getName. An unknown or null name gives null,
        // which the dispatch methods answer with null, an empty list or no action.
        return Arrays.stream(ConfluenceIntegrationEnum.values())
                .filter(integrationEnum -> integrationEnum.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public List<ApplicationLinkDto> getConfluenceApplicationLinks() {
        // Each Confluence link becomes one ApplicationLinkDto, kept in the order the service
        // returns them.
        Iterable<ReadOnlyApplicationLink> applicationLinks = applicationLinkService.getApplicationLinks(ConfluenceApplicationType.class);
        return StreamSupport.stream(applicationLinks.spliterator(), false)
                .map(ApplicationLinkDto::new)
                .collect(Collectors.toList());
    }

    /**
     * Encodes for a query string, so spaces become + rather than %20. UTF-8 is a charset every
     * Java platform must support, so the catch is not expected to run.
     */
    public String encodeURI(String uriString) {
        try {
            return URLEncoder.encode(uriString, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Error while encoding string for uri", e);
            throw new RuntimeException(e.getCause());
        }
    }

    // Escapes backslashes and double quotes so the value stays inside a quoted CQL string
    private String escapeCqlString(String value) {
        // replaceEach makes a single pass, so backslashes added in front of quotes are not doubled
        // again. For example, a"b\ becomes a\"b\\.
        return StringUtils.replaceEach(value, new String[]{"\\", "\""}, new String[]{"\\\\", "\\\""});
    }

    public void createRemoteLinkInIssue(ConfluencePageDto pageDto, Issue issue, String baseURL) {
        RemoteIssueLinkBuilder remoteIssueLinkBuilder = new RemoteIssueLinkBuilder();
        // The URL is baseURL followed directly by the page link with no separator added; for
        // credentials, getBaseURL supplies a base URL with its trailing slash removed.
        RemoteIssueLink remoteIssueLink = remoteIssueLinkBuilder.issueId(issue.getId())
                .title(pageDto.getTitle())
                .applicationName("Confluence")
                .applicationType("Confluence")
                .url(baseURL + pageDto.getLink())
                .build();
        // Both validation and creation run as the currently logged-in Jira user. A link that fails
        // validation is not created; its errors are logged.
        RemoteIssueLinkService.CreateValidationResult createValidationResult = remoteIssueLinkService
                .validateCreate(authenticationContext.getLoggedInUser(),
                remoteIssueLink);
        if (!createValidationResult.isValid()) {
            LOGGER.error(String.format("Remote link to the Confluence page could not be added: %s %s",
                    createValidationResult.getErrorCollection().getErrorMessages(), createValidationResult.getErrorCollection().getErrors()));
            return;
        }
        remoteIssueLinkService.create(authenticationContext.getLoggedInUser(), createValidationResult);
    }

    /**
     * CREDENTIAL returns the stored base URL without its trailing slash. Any other value uses the
     * resolved link's display URL, or null when none resolves. Unlike the dispatch methods,
     * connectionType must not be null here.
     */
    public String getBaseURL(ConfluenceIntegrationEnum connectionType, String appLink) {
        if (connectionType.equals(ConfluenceIntegrationEnum.CREDENTIAL)) {
            ConfluenceToken token = new ConfluenceToken();
            return token.baseUrl;
        } else {
            ReadOnlyApplicationLink confluenceApplicationLink = getConfluenceApplicationLink(appLink);
            if (null == confluenceApplicationLink) return null;
            return confluenceApplicationLink.getDisplayUrl().toString();
        }
    }

    /**
     * An inner, non-static class so it can read the enclosing service's parameterService. Each
     * instance takes a snapshot of the three parameters once, at construction.
     */
    class ConfluenceToken {
        String baseUrl;
        String username;
        String password;

        public ConfluenceToken() {
            setTokens();
        }

        void setTokens() {
            baseUrl = parameterService.getParameterValue(ParameterEnum.CONFLUENCE_BASE_URL);
            // The base URL parameter must be set, or endsWith throws. One trailing "/" is dropped
            // so the "%s/rest/api/..." formats produce a single slash; a value ending in "//"
            // would still keep one.
            if (baseUrl.endsWith("/")) {
                baseUrl = StringUtils.left(baseUrl, baseUrl.length() - 1);
            }
            username = parameterService.getParameterValue(ParameterEnum.CONFLUENCE_USERNAME);
            password = parameterService.getParameterValue(ParameterEnum.CONFLUENCE_PASSWORD);
        }
    }
}
