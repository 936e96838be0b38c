/*
 * Admin page for listeners that renders its template with only the application's absolute base URL
 * in the context. It adds no request handling of its own, so only the inherited GET path applies:
 * access check, then render.
 */
package com.zalbenex.plugins.jira.easyintegration.config;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.zalbenex.plugins.jira.easyintegration.constant.Pages;
import com.zalbenex.plugins.jira.easyintegration.constant.UserAuthEnum;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;

import java.util.HashMap;
import java.util.Map;

public class ListenerServlet extends AbstractConfigureServlet {

	private final ApplicationProperties applicationProperties;

	protected ListenerServlet(TemplateRenderer templateRenderer, AuthService authService,
			JiraAuthenticationContext jiraAuthenticationContext, UserSearchService userSearchService,
			LoginUriProvider loginUriProvider, UserManager userManager,
			ApplicationProperties applicationProperties) {
		super(templateRenderer, authService, jiraAuthenticationContext, userSearchService, loginUriProvider,
				userManager);
		this.applicationProperties = applicationProperties;
	}

	@Override
	protected Map<String, Object> createContext() {
		Map<String, Object> context = new HashMap<String, Object>();
		// Absolute mode yields the full base URL including scheme and host, so the template can
		// build links that work outside the current path.
		context.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

		return context;
	}

	@Override
	protected String getVelocityTemplateFilePath() {
		return Pages.Listeners.path;
	}

	@Override
	protected UserAuthEnum getAuthFunction() {
		// Users without the ADMIN level see the error message in place of the page.
		return UserAuthEnum.ADMIN;
	}

}
