/*
 * Workflow plugin factory that feeds the Velocity forms for adding, editing and viewing the
 * create-Confluence-page post function, and turns submitted form values into stored descriptor
 * arguments. getDescriptorParams maps form fields to the argument names the post function reads,
 * filling defaults for condition and pageLink. For edit and view, the stored arguments are copied
 * into the template context and the chosen page and parent page ids are resolved to titles through
 * ConfluenceService. getVelocityParams adds values every form shares: the default template text,
 * the base URL, the license state, application links and the connection types on offer.
 */
package com.zalbenex.plugins.jira.easyintegration.workflow.postfunction;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.zalbenex.plugins.jira.easyintegration.constant.ConfluenceIntegrationEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.dto.ConfluencePageDto;
import com.zalbenex.plugins.jira.easyintegration.license.LicenseValidator;
import com.zalbenex.plugins.jira.easyintegration.service.ConfluenceService;
import com.zalbenex.plugins.jira.easyintegration.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CreateConfluencePagePostFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    private final ConfluenceService confluenceService;
    private final ApplicationProperties applicationProperties;
    private final LicenseValidator licenseValidator;

    public CreateConfluencePagePostFunctionFactory(ConfluenceService confluenceService, ApplicationProperties applicationProperties, LicenseValidator licenseValidator) {
        this.confluenceService = confluenceService;
        this.applicationProperties = applicationProperties;
        this.licenseValidator = licenseValidator;
    }


    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // The add form has no stored arguments yet; it only learns whether Confluence credentials
        // exist.
        velocityParams.put("confluenceCredentialDefined", confluenceService.credentialDefined());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> map, AbstractDescriptor abstractDescriptor) {
        getVelocityParamsForViewAndEdit(map, abstractDescriptor);
    }


    @Override
    protected void getVelocityParamsForView(Map<String, Object> map, AbstractDescriptor abstractDescriptor) {
        getVelocityParamsForViewAndEdit(map, abstractDescriptor);
    }

    private void getVelocityParamsForViewAndEdit(Map<String, Object> map, AbstractDescriptor abstractDescriptor) {
        // Stored arguments are copied first, so the title lookups below read pageId,
        // connectionType and applicationLink from this same map.
        map.putAll(((FunctionDescriptor) abstractDescriptor).getArgs());

        // An empty stored value, as the form saves when the field is left empty, is skipped.
        if (StringUtils.isNotEmpty((String) map.get("pageId"))) {
            Long pageId = Long.parseLong(map.get("pageId").toString());
            ConfluencePageDto page = getConfluencePage(map, pageId);
            // A page the service does not return leaves the title key unset.
            if (page != null) {
                map.put("selectedPageTitle", page.getTitle());
            }
        }

        if (StringUtils.isNotEmpty((String) map.get("parentPageId"))) {
            Long pageId = Long.parseLong(map.get("parentPageId").toString());
            ConfluencePageDto page = getConfluencePage(map, pageId);
            if (page != null) {
                map.put("selectedParentPageTitle", page.getTitle());
            }
        }
    }

    /**
     * Uses the stored connection type, or the credential type when that key is absent;
     * applicationLink stays null unless stored.
     */
    private ConfluencePageDto getConfluencePage(Map<String, Object> map, Long pageId) {
        String connectionType = ConfluenceIntegrationEnum.CREDENTIAL.getName();
        if (map.containsKey("connectionType")) {
            connectionType = (String) map.get("connectionType");
        }
        String applicationLink = null;
        if (map.containsKey("applicationLink")) {
            applicationLink = (String) map.get("applicationLink");
        }
        return confluenceService.getPageById(pageId, confluenceService.getConfluenceIntegrationEnumByName(connectionType), applicationLink);
    }

    /**
     * Every named field is read even when the form lacks it, and only condition and pageLink get
     * defaults. Example: a form without pageLink stores "false" and pageLinkEnabled false, while
     * pageLink "true" stores "true" and true.
     */
    public Map<String, Object> getDescriptorParams(Map<String, Object> functionParams) {
        Map<String, Object> params = new HashMap<>();
        String condition = "";
        if (functionParams.containsKey("condition")) {
            condition = extractSingleParam(functionParams, "condition");
        } else {
            // The default script returns true, so a function saved without a condition always
            // passes the check at execution.
            condition = "return true";
        }
        params.put("condition", condition);
        String pageId = extractSingleParam(functionParams, "pageId");
        params.put("pageId", pageId);

        String spaceKey = extractSingleParam(functionParams, "spaceKey");
        params.put("spaceKey", spaceKey);

        String parentPageId = extractSingleParam(functionParams, "parentPageId");
        params.put("parentPageId", parentPageId);

        String pageTitle = extractSingleParam(functionParams, "pageTitle");
        params.put("pageTitle", pageTitle);

        String jsonContent = extractSingleParam(functionParams, "jsonContent");
        params.put("jsonContent", jsonContent);

        String contextParameters = extractSingleParam(functionParams, "contextParameters");
        params.put("contextParameters", contextParameters);

        String connectionType = extractSingleParam(functionParams, "connectionType");
        params.put("connectionType", connectionType);

        String applicationLink = extractSingleParam(functionParams, "applicationLink");
        params.put("applicationLink", applicationLink);

        String addPageLink = "false";
        if (functionParams.containsKey("pageLink")) {
            addPageLink = extractSingleParam(functionParams, "pageLink");
        }

        params.put("pageLink", addPageLink);
        // Case-sensitive match: only the exact text "true" sets the flag for the template.
        params.put("pageLinkEnabled", "true".equals(addPageLink));

        return params;
    }

    @Override
    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        // Starts from the base parameters for the resource, then adds values common to all forms.
        Map<String, Object> velocityParams = super.getVelocityParams(resourceName, descriptor);
        // The constant is read through FileUtil here to show the default create template text in
        // the form.
        String defaultCreateTemplate = FileUtil.getFileContent(RCConstants.TEMPLATE_CONFLUENCE_PAGE_CREATE);
        velocityParams.put("defaultCreateTemplate", defaultCreateTemplate);
        velocityParams.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        velocityParams.put("unlicensed", !licenseValidator.isValid());
        List<String> connectionTypes = new ArrayList<>();

        // Credential comes first and only when credentials are defined, while application link is
        // always offered, so the list holds one or two names.
        if (confluenceService.credentialDefined()) {
            connectionTypes.add(ConfluenceIntegrationEnum.CREDENTIAL.getName());
        }
        connectionTypes.add(ConfluenceIntegrationEnum.APPLICATION_LINK.getName());
        velocityParams.put("applicationLinks", confluenceService.getConfluenceApplicationLinks());
        velocityParams.put("connectionTypes", connectionTypes);
        return velocityParams;
    }
}
