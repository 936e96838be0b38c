/*
 * Base for admin configuration pages: each GET passes checkAccess, then renders the subclass's
 * Velocity template with the map from createContext. checkAccess sends anonymous users to the
 * login page with the requested URL as the return target. Users whose key fails authorize for
 * getAuthFunction get the same template rendered with only an error message. Subclasses add POST
 * handlers that call checkAccess first and stop when it returns false.
 */
package com.zalbenex.plugins.jira.easyintegration.config;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.zalbenex.plugins.jira.easyintegration.constant.UserAuthEnum;
import com.zalbenex.plugins.jira.easyintegration.service.AuthService;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractConfigureServlet extends HttpServlet {
	protected final TemplateRenderer templateRenderer;
	protected final AuthService authService;
	protected final JiraAuthenticationContext jiraAuthenticationContext;
	protected final UserSearchService userSearchService;
	protected final LoginUriProvider loginUriProvider;

	private final UserManager userManager;

	protected AbstractConfigureServlet(TemplateRenderer templateRenderer, AuthService authService,
			JiraAuthenticationContext jiraAuthenticationContext, UserSearchService userSearchService,
			LoginUriProvider loginUriProvider, UserManager userManager) {
		super();
		this.templateRenderer = templateRenderer;
		this.authService = authService;
		this.userManager = userManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.userSearchService = userSearchService;
		this.loginUriProvider = loginUriProvider;
	}

	/**
	 * Returns false once it has already written a redirect or error page, so callers must return
	 * without writing more to the response.
	 */
	protected boolean checkAccess(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		UserKey userKey = userManager.getRemoteUserKey();
		if (userManager.getRemoteUser() == null) {
			redirectToLogin(req, resp);
			return false;
		} else {
			// Reached only with a logged-in user; the key read above is checked against the
			// permission level the subclass names.
			if (!authService.authorize(userKey, getAuthFunction())) {
				handleUnpermittedUser(req, resp);
				return false;
			}
		}
		return true;
	}

	/**
	 * Renders the page's own template, so that template must cope with a context holding
	 * errorMessage alone and none of the keys createContext adds.
	 */
	protected void handleUnpermittedUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("errorMessage",
				"Sorry, you are not permitted to manage this configuration. Please contact your JIRA administrator.");
		templateRenderer.render(getVelocityTemplateFilePath(), context, resp.getWriter());
	}

	protected void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The full request URL is passed to the login provider so the user can come back to this
		// page after logging in.
		resp.sendRedirect(
				loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!checkAccess(req, resp)) {
			return;
		}
		Map<String, Object> context = createContext();
		templateRenderer.render(getVelocityTemplateFilePath(), context, resp.getWriter());
	}

	protected abstract Map<String, Object> createContext();

	protected abstract String getVelocityTemplateFilePath();

	protected abstract UserAuthEnum getAuthFunction();
}
