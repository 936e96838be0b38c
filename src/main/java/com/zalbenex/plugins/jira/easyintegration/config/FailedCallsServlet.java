/*
 * Admin page showing the REST calls that restCallerService reports as failed, with a
 * MiscAdapterUtil instance available to the template as misc. GET and POST behave the same: once
 * checkAccess passes, the current list is read and rendered. POST changes nothing before
 * rendering.
 */
package com.zalbenex.plugins.jira.easyintegration.config;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.zalbenex.plugins.jira.easyintegration.constant.Pages;
import com.zalbenex.plugins.jira.easyintegration.constant.UserAuthEnum;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FailedCallsServlet extends AbstractConfigureServlet {
	private final RestCallerService restCallerService;

	public FailedCallsServlet(JiraAuthenticationContext jiraAuthenticationContext,
			UserSearchService userSearchService, TemplateRenderer renderer, UserManager userManager,
			LoginUriProvider loginUriProvider, AuthService authService,
			RestCallerService restCallerService) {
		super(renderer, authService, jiraAuthenticationContext, userSearchService, loginUriProvider,
				userManager);
		this.restCallerService = restCallerService;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!checkAccess(req, resp)) {
			return;
		}
		// No request parameters are read here, so a POST acts as a refresh of the list.
		templateRenderer.render(getVelocityTemplateFilePath(), createContext(), resp.getWriter());
	}

	@Override
	protected String getVelocityTemplateFilePath() {
		return Pages.FailedCalls.path;
	}

	@Override
	protected UserAuthEnum getAuthFunction() {
		// Both GET and POST require the ADMIN level through checkAccess.
		return UserAuthEnum.ADMIN;
	}

	@Override
	protected Map<String, Object> createContext() {
		Map<String, Object> context = new HashMap<String, Object>();
		// The list is fetched anew on every request; nothing is kept in the servlet between calls.
		context.put("failedRestCalls", restCallerService.findFailedRestCalls());
		// A new helper object is created per request and exposed under the key misc for use in the
		// template.
		context.put("misc", new MiscAdapterUtil());
		return context;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!checkAccess(req, resp)) {
			return;
		}
		Map<String, Object> context = createContext();
		templateRenderer.render(getVelocityTemplateFilePath(), context, resp.getWriter());
	}

}
