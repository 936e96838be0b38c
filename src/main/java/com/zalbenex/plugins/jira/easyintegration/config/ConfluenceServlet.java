/*
 * Admin page for the Confluence connection settings, limited to the ADMIN level. GET shows the
 * stored base URL and username. POST saves the submitted base URL and username and replaces the
 * password only when one was entered. It then renders the page again from freshly read values, so
 * the form shows what was stored.
 */
package com.zalbenex.plugins.jira.easyintegration.config;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.zalbenex.plugins.jira.easyintegration.constant.Pages;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.constant.UserAuthEnum;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ConfluenceServlet extends AbstractConfigureServlet {
	private final ParameterService parameterService;

	public ConfluenceServlet(JiraAuthenticationContext jiraAuthenticationContext, UserSearchService userSearchService,
			TemplateRenderer renderer, UserManager userManager, AuthService authService,
			LoginUriProvider loginUriProvider, ParameterService parameterService) {
		super(renderer, authService, jiraAuthenticationContext, userSearchService, loginUriProvider,
				userManager);
		this.parameterService = parameterService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!checkAccess(req, resp)) {
			return;
		}
		Map<String, Object> context = createContext();
		templateRenderer.render(getVelocityTemplateFilePath(), context, resp.getWriter());
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!checkAccess(req, resp)) {
			return;
		}

		// Base URL and username are passed to saveParameter on every POST, whatever the submitted
		// value.
		parameterService.saveParameter(ParameterEnum.CONFLUENCE_BASE_URL,
				req.getParameter("confluenceBaseUrl"));
		parameterService.saveParameter(ParameterEnum.CONFLUENCE_USERNAME, req.getParameter("username"));
		String password = req.getParameter("password");
		// An empty or absent password leaves the stored one unchanged, which lets the form be
		// resubmitted without retyping it.
		if (StringUtils.isNotEmpty(password)) {
			parameterService.saveParameter(ParameterEnum.CONFLUENCE_PASSWORD, password);
		}

		// The context is built after saving, so the page reflects the values just written.
		Map<String, Object> context = createContext();
		templateRenderer.render(getVelocityTemplateFilePath(), context, resp.getWriter());
	}

	@Override
	protected Map<String, Object> createContext() {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("confluenceBaseUrl",
				parameterService.getParameterValue(ParameterEnum.CONFLUENCE_BASE_URL));
		context.put("username", parameterService.getParameterValue(ParameterEnum.CONFLUENCE_USERNAME));
		// The stored password is not put in the page; the field always starts empty, which pairs
		// with the empty-password rule in doPost.
		context.put("password", "");
		return context;
	}

	@Override
	protected String getVelocityTemplateFilePath() {
		return Pages.Confluence.path;
	}

	@Override
	protected UserAuthEnum getAuthFunction() {
		// Both GET and POST go through checkAccess with this level.
		return UserAuthEnum.ADMIN;
	}

}
