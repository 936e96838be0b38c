/*
 * Reads the post function's saved arguments and the transition's transient variables, converts
 * {{key}} placeholders to Velocity references, and requires non-empty url and method values.
 * Everything is then passed as one EIRestRequestDto to EIListenerService.sendRestRequest. It runs
 * only through the license-checking execute of its base class.
 */
package com.zalbenex.plugins.jira.easyintegration.workflow.postfunction;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueImpl;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.zalbenex.plugins.jira.easyintegration.dto.EIRestRequestDto;
import com.zalbenex.plugins.jira.easyintegration.license.LicenseValidator;
import com.zalbenex.plugins.jira.easyintegration.service.EIListenerService;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;
import com.zalbenex.plugins.jira.easyintegration.util.UrlUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CallRestServicePostFunction extends AbstractRestCallerPostFunction {
    private final EIListenerService listenerService;

    public CallRestServicePostFunction(
            final LicenseValidator licenseValidator,
            final CustomFieldManager customFieldManager,
            final EIListenerService listenerService) {

        super(customFieldManager, licenseValidator);

        this.listenerService = listenerService;
    }
    @Override
    public void doExecute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Placeholders are converted before omitLastSlash and before the emptiness check below, so
        // the check sees the final URL text.
        String url = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat((String) args.get("url"));
        url = UrlUtil.omitLastSlash(url);

        if(StringUtils.isEmpty(url)) {
            // This RuntimeException propagates out of execute to the workflow engine, unlike the
            // license check, which only logs.
            throw new RuntimeException("'url' parameter should not be empty!");
        }

        String method = (String)args.get("method");

        if(StringUtils.isEmpty(method)) {
            throw new RuntimeException("'method' parameter should not be empty!");
        }

        String jsonContent = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat((String)args.get("jsonContent"));
        Issue issue = (Issue) transientVars.get("issue");
        // A missing comment key becomes an empty string, but a key present with a null value stays
        // null.
        String comment = transientVars.containsKey("comment") ? (String) transientVars.get("comment") : "";
        String contextParameters = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat((String)args.get("contextParameters"));
        String authType = (String)args.get("authorizationType");
        String credentialId = (String)args.get("credentialId");
        String headersAsString = (String)args.get("headers");
        String updateCustomFieldValueEnabled = (String)args.get("updateCustomFieldValueEnabled");
        String asyncEnabled = (String)args.get("asyncEnabled");
        String customFieldIds = (String)args.get("customFieldIds");
        String jsonPaths = (String)args.get("jsonPaths");
        // The same issue entry is read twice: once as Issue and, if the key exists, cast to
        // IssueImpl; an issue of any other class would throw ClassCastException here.
        IssueImpl transientIssue = null;
        if(transientVars.containsKey("issue")){
            transientIssue = (IssueImpl)transientVars.get("issue");
        }

        String condition = (String)args.get("condition");

        // Falls back to the execute argument when no condition was saved; for example, args
        // holding only execute=return true yield that script.
        if (condition == null) {
            condition = (String)args.get("execute");
        }

        String execute = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat(condition);

        // Arguments must follow the EIRestRequestDto constructor order; most neighbouring
        // parameters are Strings, so swapping two of them would still compile.
        listenerService.sendRestRequest(new EIRestRequestDto(
                        issue,
                        url,
                        method,
                        headersAsString,
                        jsonContent,
                        authType,
                        comment,
                        credentialId,
                        contextParameters,
                        updateCustomFieldValueEnabled,
                        jsonPaths,
                        asyncEnabled,
                        customFieldIds,
                        execute,
                        transientIssue
                )
        );
    }
}
