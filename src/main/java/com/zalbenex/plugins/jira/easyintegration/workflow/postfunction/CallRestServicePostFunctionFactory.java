/*
 * Supplies the Velocity parameters for the input, edit and view screens of the REST-call post
 * function, and turns submitted form values into the descriptor arguments that
 * CallRestServicePostFunction reads later. The multi-valued form fields customFieldId and jsonPath
 * are joined with RCConstants.CF_DELIMITER into single strings on save, then split back into lists
 * for the edit screen. Every screen also receives the absolute base URL. getVelocityParams adds
 * the HTTP method choices, all credentials and all custom field objects on top of the base class's
 * parameters.
 */
package com.zalbenex.plugins.jira.easyintegration.workflow.postfunction;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.service.CredentialService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class CallRestServicePostFunctionFactory  extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    private final CredentialService credentialService;
    private final CustomFieldManager customFieldManager;
    private final ApplicationProperties applicationProperties;

    public CallRestServicePostFunctionFactory(CredentialService credentialService,
                                              CustomFieldManager customFieldManager,
                                              ApplicationProperties applicationProperties) {
        this.credentialService = credentialService;
        this.customFieldManager = customFieldManager;
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // New post functions start with the authorization type None preselected.
        velocityParams.put("authorizationType", "None");
        velocityParams.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> map, AbstractDescriptor abstractDescriptor) {
        // The saved descriptor args are copied first so the edit form shows the stored values; the
        // steps below then replace customFieldIds and jsonPaths with lists.
        map.putAll(((FunctionDescriptor)abstractDescriptor).getArgs());
        map.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

        String customFieldIds = (String)map.get("customFieldIds");

        if(StringUtils.isNotEmpty(customFieldIds)) {
            // String.split treats CF_DELIMITER as a regular expression and drops trailing empty
            // strings.
            String[] arrCustomFieldIds = customFieldIds.split(RCConstants.CF_DELIMITER);
            map.put("customFieldIds", Arrays.stream(arrCustomFieldIds).collect(Collectors.toList()));
        } else {
            // Set only when no ids are stored, so the template can tell that no custom field is
            // selected.
            map.put("noCustomFieldSelected", "true");
        }

        String jsonPaths = (String)map.get("jsonPaths");

        // With no saved paths, jsonPaths stays the raw empty or null value from the args rather
        // than a list.
        if(StringUtils.isNotEmpty(jsonPaths)) {
            String[] arrJsonPaths = jsonPaths.split(RCConstants.CF_DELIMITER);
            map.put("jsonPaths", Arrays.stream(arrJsonPaths).collect(Collectors.toList()));
        }
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> map, AbstractDescriptor abstractDescriptor) {
        map.putAll(((FunctionDescriptor)abstractDescriptor).getArgs());
        map.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
    }

    @Override
    public Map<String, Object> getDescriptorParams(Map<String, Object> functionParams) {
        Map<String, Object> params = new HashMap<>();
        // A form without a condition field is saved with the script text return true.
        String condition = "";

        if(functionParams.containsKey("condition")) {
            condition =  extractSingleParam(functionParams, "condition");
        } else {
            condition =  "return true";
        }

        params.put("condition", condition);

        String url = extractSingleParam(functionParams, "url");
        params.put("url", url);

        String method = extractSingleParam(functionParams, "method");
        params.put("method", method);

        String jsonContent = extractSingleParam(functionParams, "jsonContent");
        params.put("jsonContent", jsonContent);

        String contextParameters = extractSingleParam(functionParams, "contextParameters");
        params.put("contextParameters", contextParameters);

        String headers = extractSingleParam(functionParams, "headers");
        params.put("headers", headers);

        String authorizationType = extractSingleParam(functionParams, "authorizationType");
        params.put("authorizationType", authorizationType);

        String credentialId = extractSingleParam(functionParams, "credentialId");
        params.put("credentialId", credentialId);

        // Defaults to an empty string so the key always exists, even when no custom field was
        // chosen.
        params.put("customFieldIds", "");
        // The form fields are named in the singular (customFieldId, jsonPath) but saved under
        // plural keys; for example, values 10001 and 10002 are saved as 10001, then CF_DELIMITER,
        // then 10002.
        String[] customFieldIds = (String[]) functionParams.get("customFieldId");

        if(ArrayUtils.isNotEmpty(customFieldIds)) {
            params.put("customFieldIds", Arrays.stream(customFieldIds).collect(Collectors.joining(RCConstants.CF_DELIMITER)));
        }

        params.put("jsonPaths", "");
        String[] jsonPaths = (String[]) functionParams.get("jsonPath");

        if(ArrayUtils.isNotEmpty(jsonPaths)) {
            params.put("jsonPaths", Arrays.stream(jsonPaths).collect(Collectors.joining(RCConstants.CF_DELIMITER)));
        }

        // Both keys are stored: async holds the text as submitted, and asyncEnabled is a Boolean
        // that is true only for the exact lowercase string true.
        String async = "false";
        if(functionParams.containsKey("async")){
            async = extractSingleParam(functionParams,"async");
        }
        params.put("async", async);
        params.put("asyncEnabled", "true".equals(async));

        // Same pattern as async; for example, a submitted TRUE is kept as text but sets
        // updateCustomFieldValueEnabled to false.
        String updateCustomFieldValue = "false";
        if(functionParams.containsKey("updateCustomFieldValue")) {
            updateCustomFieldValue = extractSingleParam(functionParams, "updateCustomFieldValue");
        }
        params.put("updateCustomFieldValue", updateCustomFieldValue);
        params.put("updateCustomFieldValueEnabled", "true".equals(updateCustomFieldValue));
        return params;
    }

    @Override
    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        // The base parameters are built first, so the three keys added here overwrite any existing
        // keys with the same name.
        Map<String, Object> velocityParams = super.getVelocityParams(resourceName, descriptor);
        // The method choices offered are fixed to these four.
        velocityParams.put("methods", new String[] {"GET", "POST", "PUT", "DELETE"});
        velocityParams.put("credentials", credentialService.getAllCredentials());
        velocityParams.put("customfields", customFieldManager.getCustomFieldObjects());
        return velocityParams;
    }
}
