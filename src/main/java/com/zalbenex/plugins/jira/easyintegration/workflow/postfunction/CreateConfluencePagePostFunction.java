/*
 * Workflow post function that creates a Confluence page from a template page during an issue
 * transition. doExecute checks the stored function arguments and settles the connection type,
 * falling back to stored credentials. It builds Velocity parameters for the issue and runs an
 * optional Groovy condition that can stop the run. It then renders the context parameters into
 * those parameters, fetches the template page's content, has ConfluenceService build and post the
 * create JSON, copies labels from the template and can add a remote link on the issue. Every
 * remote call uses the same connection type and application link.
 */
package com.zalbenex.plugins.jira.easyintegration.workflow.postfunction;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.velocity.VelocityManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.zalbenex.plugins.jira.easyintegration.constant.ConfluenceIntegrationEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.dto.ConfluencePageDto;
import com.zalbenex.plugins.jira.easyintegration.license.LicenseValidator;
import com.zalbenex.plugins.jira.easyintegration.service.ConfluenceService;
import com.zalbenex.plugins.jira.easyintegration.service.EIListenerService;
import com.zalbenex.plugins.jira.easyintegration.service.GroovyRunnerService;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CreateConfluencePagePostFunction extends AbstractRestCallerPostFunction {

    private final static Logger LOGGER = Logger.getLogger(CreateConfluencePagePostFunction.class);

    private final ConfluenceService confluenceService;
    /**
     * Not final and not injected: doExecute fetches it from ComponentAccessor on each run, before
     * the lambda that encodes context parameters reads it.
     */
    private VelocityManager velocityManager;
    private final EIListenerService listenerService;
    private final GroovyRunnerService groovyRunnerService;

    public CreateConfluencePagePostFunction(LicenseValidator licenseValidator, ConfluenceService confluenceService, CustomFieldManager customFieldManager, EIListenerService listenerService, GroovyRunnerService groovyRunnerService) {
        super(customFieldManager, licenseValidator);
        this.confluenceService = confluenceService;
        this.listenerService = listenerService;
        this.groovyRunnerService = groovyRunnerService;
    }

    @Override
    public void doExecute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        velocityManager = ComponentAccessor.getVelocityManager();
        String templatePageId = (String) args.get("pageId");
        // isNumeric is false for null and for an empty string, so a missing pageId fails here.
        // Signs and decimal points are rejected too, but a digit string longer than a long still
        // passes and only fails later in Long.parseLong.
        if (!StringUtils.isNumeric(templatePageId)) {
            throw new RuntimeException("pageId parametresi nümerik deger olmalıdır!");
        }

        String spaceKey = (String) args.get("spaceKey");
        if (StringUtils.isEmpty(spaceKey)) {
            throw new RuntimeException("spaceKey parametresi girilmiş olmalıdır!");
        }

        String pageTitle = (String) args.get("pageTitle");
        if (StringUtils.isEmpty(pageTitle)) {
            throw new RuntimeException("pageTitle parametresi girilmiş olmalıdır!");
        }

        String parentPageId = (String) args.get("parentPageId");
        // Same rule as pageId, though the parent id stays a String and goes as is to
        // producePageContent.
        if (!StringUtils.isNumeric(parentPageId)) {
            throw new RuntimeException("parentPageId parametresi nümerik deger olmalıdır!");
        }

        String jsonContent = (String) args.get("jsonContent");
        // Both a missing and an empty stored value take the default.
        if (StringUtils.isEmpty(jsonContent)) {
            jsonContent = RCConstants.TEMPLATE_CONFLUENCE_PAGE_CREATE;
        }

        String connectionType = (String) args.get("connectionType");
        // Only a missing argument takes this path; an empty string is kept and passed to the enum
        // lookup. Without stored credentials the run fails before any remote call.
        if (connectionType == null) {
            boolean credentialDefined = confluenceService.credentialDefined();
            if (!credentialDefined) {
                throw new RuntimeException("Credential tanımlanmış olmalıdır");
            }

            connectionType = ConfluenceIntegrationEnum.CREDENTIAL.getName();
        }
        ConfluenceIntegrationEnum connectionTypeEnum = confluenceService.getConfluenceIntegrationEnumByName(connectionType);
        String appLink = null;
        // The application link is required only for APPLICATION_LINK; for the credential type
        // appLink stays null in every later service call.
        if (connectionType.equals(ConfluenceIntegrationEnum.APPLICATION_LINK.getName())) {
            appLink = (String) args.get("applicationLink");
            if (StringUtils.isEmpty(appLink)) {
                throw new RuntimeException("applicationLink parametresi seçilmiş olmalıdır");
            }
        }

        String contextParameters = (String) args.get("contextParameters");
        // Double-curly placeholders become Velocity syntax before the text is split into
        // properties and each value is rendered.
        contextParameters = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat(contextParameters);
        Issue issue = (Issue) transientVars.get("issue");
        Map<String, Object> velocityParameters = listenerService.getBuiltinVelocityParameters(issue);

        String condition = (String) args.get("condition");

        // Without a stored condition the page is always created. The script result is cast to
        // Boolean, so only an explicit false stops the run, a null result lets it go on, and a
        // non-Boolean result throws ClassCastException.
        if (condition != null) {
            String execute = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat(condition);
            Boolean ret = (Boolean) groovyRunnerService.executeScript(execute, velocityParameters);
            if (Boolean.FALSE.equals(ret)) {
                return;
            }
        }

        // Each property value is rendered through Velocity against the issue parameters while keys
        // stay unchanged; this runs only once the condition has passed.
        Map<String, String> encodedContextParameters = MiscAdapterUtil.getPropertiesInField(contextParameters)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                        velocityManager.getEncodedBodyForContent(entry.getValue(), RCConstants.VELOCITY_URL, velocityParameters)));

        // putAll lets a context parameter replace a built-in parameter of the same name, and the
        // later page rendering sees the merged map.
        velocityParameters.putAll(encodedContextParameters);

        // The title is rendered once, by producePageContent after the merge, so it can use context
        // parameters and the issue's own text in it is not evaluated again.

        String templatePageContent = confluenceService.getPageContent(Long.parseLong(templatePageId), connectionTypeEnum, appLink);

        LOGGER.debug(String.format("%s Confluence sayfasi [GET sablon icerigi]: %s", RCConstants.LOG_PRE, templatePageContent));

        LOGGER.debug(String.format("%s Confluence sayfasi [baslik]: %s", RCConstants.LOG_PRE, pageTitle));

        String json = confluenceService.producePageContent(jsonContent, spaceKey, parentPageId, pageTitle, templatePageContent, velocityParameters);

        LOGGER.debug(String.format("%s Confluence sayfasi [POST json]: %s", RCConstants.LOG_PRE, json));
        // The page exists before labels are copied, so if labeling or linking throws, the new page
        // stays in Confluence while the transition fails.
        ConfluencePageDto newPageDto = confluenceService.createConfluencePage(json, connectionTypeEnum, appLink);
        confluenceService.createConfluenceLabel(newPageDto, Long.parseLong(templatePageId), connectionTypeEnum, appLink);
        String addLinkToIssue = (String) args.get("pageLink");

        // parseBoolean is true only for "true" in any case; null or other text skips the link.
        boolean isAddLinkEnabled = Boolean.parseBoolean(addLinkToIssue);
        if (isAddLinkEnabled) {
            String baseURL = confluenceService.getBaseURL(connectionTypeEnum, appLink);
            // An empty base URL skips the link quietly instead of failing the transition.
            if (StringUtils.isNotEmpty(baseURL)) {
                confluenceService.createRemoteLinkInIssue(newPageDto, issue, baseURL);
            }
        }
    }
}
