/*
 * Admin page listing stored credentials and handling their creation, update and deletion through
 * CredentialService. Each POST either deletes a credential by id or saves one from the form. It
 * then renders the page again with the current list and any error message.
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
import com.zalbenex.plugins.jira.easyintegration.service.CredentialService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class CredentialsServlet extends AbstractConfigureServlet {
	private static final long serialVersionUID = -8917248658665942403L;
	private final CredentialService credentialService;

	public CredentialsServlet(JiraAuthenticationContext jiraAuthenticationContext, UserSearchService userSearchService,
			TemplateRenderer renderer, UserManager userManager, LoginUriProvider loginUriProvider,
			AuthService authService, CredentialService credentialService) {
		super(renderer, authService, jiraAuthenticationContext, userSearchService, loginUriProvider,
				userManager);
		this.credentialService = credentialService;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (!checkAccess(req, resp)) {
			return;
		}
		String action = req.getParameter("action");
		String errorMessage = null;
		// Only the exact value delete selects deletion; any other or absent action falls through
		// to saving.
		if (StringUtils.isNotEmpty(action) && "delete".equals(action)) {
			String id = req.getParameter("id");
			// The id parameter is parsed as an int, so a request with id=7 deletes the credential
			// with id 7.
			credentialService.deleteCredentialById(Integer.parseInt(id));
		} else {
			try {
				// All four form values are passed through as raw strings; any exception from the
				// save is caught, and its message is shown on the page rather than failing the
				// request.
				credentialService.saveCredential(req.getParameter("credentialId"), req.getParameter("credentialName"),
						req.getParameter("username"), req.getParameter("password"));
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = "The credential could not be saved: " + e.getMessage();
			}
		}
		Map<String, Object> context = createContext();
		// errorMessage stays null after a delete or a successful save, so the template gets a null
		// entry in that case.
		context.put("errorMessage", errorMessage);
		templateRenderer.render(getVelocityTemplateFilePath(), context, resp.getWriter());
	}

	@Override
	protected String getVelocityTemplateFilePath() {
		return Pages.Credentials.path;
	}

	@Override
	protected UserAuthEnum getAuthFunction() {
		return UserAuthEnum.ADMIN;
	}

	@Override
	protected Map<String, Object> createContext() {
		Map<String, Object> context = new HashMap<String, Object>();
		// The list is read after any change made in doPost, so a deleted or saved credential shows
		// up in the same response.
		context.put("credentials", credentialService.getAllCredentials());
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
