// Stand-in Jira host: Jira's own pages, kept plain. login.jsp; /secure/Dashboard (the issues and a
// create form: a new issue fires Issue Created); /browse/KEY (fields, custom field values, remote
// links, the transition button: it runs the configured post functions, then fires Generic Event);
// /secure/admin/workflow (post functions on the one transition, through each function's factory
// and velocity resources); /secure/admin/scheduler (run a scheduled job now).
package standin;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.IssueImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Serves plain HTML versions of Jira's login, dashboard, issue, transition, workflow-admin and
 * scheduler pages, reading and changing the host's shared state through JiraStandIn. Unlike Jira,
 * the dashboard lists only DEMO-1, DEMO-2 and so on up to the first missing key, and the
 * transition itself sets no status: it runs the configured post functions, then publishes a
 * Generic Event.
 */
class HostPages extends HttpServlet {
    private final JiraStandIn host;

    HostPages(JiraStandIn host) {
        this.host = host;
    }

    private static String esc(Object value) {
        return StringEscapeUtils.escapeHtml4(String.valueOf(value));
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        boolean post = "POST".equals(req.getMethod());
        StandInUsers.User user = host.getUsers().getRemoteUser();
        if (path.equals("/login.jsp")) {
            login(req, resp, post);
            return;
        }
        if (user == null) {
            resp.sendRedirect(host.getUsers().getLoginUri(java.net.URI.create(req.getRequestURL().toString())).toString());
            return;
        }
        if (path.startsWith("/secure/admin/") && !host.getUsers().isAdmin(user.getUserKey())) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Administrators only");
            return;
        }
        if (path.equals("/secure/Dashboard") && post) {
            IssueImpl issue = host.getJira().createIssue(req.getParameter("issuetype"), req.getParameter("summary"),
                    req.getParameter("description"));
            resp.sendRedirect(host.getBaseUrl() + "/browse/" + issue.getKey());
        } else if (path.equals("/secure/Dashboard")) {
            StringBuilder html = new StringBuilder("<h1>Issues</h1><ul>");
            for (int i = 1; host.getJira().getIssueObject("DEMO-" + i) != null; i++) {
                IssueImpl issue = host.getJira().getIssueObject("DEMO-" + i);
                html.append("<li><a href='../browse/").append(issue.getKey()).append("'>").append(issue.getKey())
                        .append("</a> ").append(esc(issue.getSummary())).append("</li>");
            }
            html.append("</ul><h2>Create issue in DEMO</h2><form method='post'>Type <select name='issuetype'>")
                    .append("<option value='3'>Task</option><option value='1'>Bug</option></select> Summary ")
                    .append("<input name='summary'> Description <input name='description'><button>Create</button></form>")
                    .append("<p><a href='admin/workflow'>Workflow</a> | <a href='admin/scheduler'>Scheduled jobs</a></p>");
            page(resp, "Dashboard", html.toString());
        } else if (path.startsWith("/browse/")) {
            IssueImpl issue = host.getJira().getIssueObject(path.substring("/browse/".length()));
            if (issue == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            StringBuilder html = new StringBuilder("<h1>").append(issue.getKey()).append(" ").append(esc(issue.getSummary()))
                    .append("</h1><p>Type: ").append(esc(host.getJira().getIssueType(issue.getIssueTypeId()).getName()))
                    .append("</p><p>Description: ").append(esc(issue.getDescription())).append("</p><ul>");
            for (CustomField field : host.getJira().getCustomFieldObjects()) {
                html.append("<li id='").append(field.getId()).append("'>").append(esc(field.getName())).append(": ")
                        .append(esc(issue.getCustomFieldValue(field))).append("</li>");
            }
            html.append("</ul><h2>Remote links</h2><ul>");
            for (RemoteIssueLink link : host.getJira().getRemoteLinks(issue.getId())) {
                html.append("<li><a href='").append(esc(link.getUrl())).append("'>").append(esc(link.getTitle())).append("</a></li>");
            }
            html.append("</ul><form method='post' action='../secure/WorkflowTransition?key=").append(issue.getKey())
                    .append("'>Comment <input name='comment'><button>Transition</button></form>");
            page(resp, issue.getKey(), html.toString());
        } else if (path.equals("/secure/WorkflowTransition") && post) {
            IssueImpl issue = host.getJira().getIssueObject(req.getParameter("key"));
            // The post functions get only the issue and the comment (empty when none was sent) as
            // transient variables, plus a null property set, whereas Jira's workflow engine passes
            // many more transient variables and a real property set.
            Map<String, Object> transientVars = new HashMap<>();
            transientVars.put("issue", issue);
            transientVars.put("comment", req.getParameter("comment") == null ? "" : req.getParameter("comment"));
            try {
                for (JiraStandIn.ConfiguredFunction configured : host.getTransitionFunctions()) {
                    host.getWorkflowFunctions().get(configured.key()).function()
                            .execute(transientVars, new HashMap<>(configured.args()), null);
                }
            } catch (Exception e) {
                throw new IOException("Post function failed", e);
            }
            // The Generic Event is always published after every configured function has run, not
            // as a post function placed in their order as in a Jira workflow; if a function
            // throws, no event is published.
            host.getComponent(com.atlassian.event.api.EventPublisher.class).publish(new IssueEvent(issue, StandInJira.GENERIC_EVENT));
            resp.sendRedirect(host.getBaseUrl() + "/browse/" + issue.getKey());
        } else if (path.equals("/secure/admin/workflow")) {
            workflow(req, resp, post);
        } else if (path.equals("/secure/admin/scheduler")) {
            String message = post ? (host.getScheduler().runNow(req.getParameter("job")) ? "Ran " : "No job ")
                    + esc(req.getParameter("job")) : "";
            StringBuilder html = new StringBuilder("<p>").append(message).append("</p><ul>");
            for (String job : host.getScheduler().getJobs().keySet()) {
                html.append("<li><form method='post'>").append(esc(job)).append(" <input type='hidden' name='job' value='")
                        .append(esc(job)).append("'><button>Run now</button></form></li>");
            }
            page(resp, "Scheduled jobs", html.append("</ul>").toString());
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void login(HttpServletRequest req, HttpServletResponse resp, boolean post) throws IOException {
        String destination = req.getParameter("os_destination");
        if (post) {
            StandInUsers.User user = host.getUsers().authenticate(req.getParameter("os_username"), req.getParameter("os_password"));
            if (user != null) {
                req.getSession(true).setAttribute("user", user);
                resp.sendRedirect(destination == null || destination.isEmpty() ? host.getBaseUrl() + "/secure/Dashboard" : destination);
                return;
            }
        }
        page(resp, "Log in", (post ? "<p>Wrong username or password.</p>" : "")
                + "<form method='post' action='" + host.getBaseUrl() + "/login.jsp'>Username <input name='os_username'>"
                + " Password <input type='password' name='os_password'><input type='hidden' name='os_destination' value='"
                + esc(destination == null ? "" : destination) + "'><button>Log in</button></form>");
    }

    private void workflow(HttpServletRequest req, HttpServletResponse resp, boolean post) throws IOException {
        String add = req.getParameter("add");
        String edit = req.getParameter("edit");
        if (post && req.getParameter("delete") != null) {
            host.getTransitionFunctions().remove(Integer.parseInt(req.getParameter("delete")));
        } else if (post) {
            JiraStandIn.WorkflowFunction function = host.getWorkflowFunctions().get(req.getParameter("function"));
            Map<String, String> args = new LinkedHashMap<>();
            function.factory().getDescriptorParams(new HashMap<>(req.getParameterMap()))
                    .forEach((name, value) -> args.put(name, value == null ? null : value.toString()));
            JiraStandIn.ConfiguredFunction configured = new JiraStandIn.ConfiguredFunction(function.key(), args);
            if (req.getParameter("index") == null || req.getParameter("index").isEmpty()) {
                host.getTransitionFunctions().add(configured);
            } else {
                host.getTransitionFunctions().set(Integer.parseInt(req.getParameter("index")), configured);
            }
        } else if (add != null || edit != null) {
            JiraStandIn.ConfiguredFunction configured = edit == null ? null : host.getTransitionFunctions().get(Integer.parseInt(edit));
            JiraStandIn.WorkflowFunction function = host.getWorkflowFunctions().get(edit == null ? add : configured.key());
            String form = render(function, edit == null ? "input-parameters" : "edit-parameters", configured);
            page(resp, function.name(), "<form method='post' action='workflow'><input type='hidden' name='function' value='"
                    + function.key() + "'><input type='hidden' name='index' value='" + (edit == null ? "" : edit) + "'>"
                    + form + "<button>Save</button></form>");
            return;
        }
        StringBuilder html = new StringBuilder("<h2>Post functions of the transition</h2><ol>");
        for (int i = 0; i < host.getTransitionFunctions().size(); i++) {
            JiraStandIn.ConfiguredFunction configured = host.getTransitionFunctions().get(i);
            JiraStandIn.WorkflowFunction function = host.getWorkflowFunctions().get(configured.key());
            html.append("<li><div class='view'>").append(render(function, "view", configured)).append("</div><a href='?edit=")
                    .append(i).append("'>Edit</a><form method='post'><input type='hidden' name='delete' value='").append(i)
                    .append("'><button>Delete</button></form></li>");
        }
        html.append("</ol><h2>Add a post function</h2><ul>");
        for (JiraStandIn.WorkflowFunction function : host.getWorkflowFunctions().values()) {
            html.append("<li><a href='?add=").append(function.key()).append("'>").append(esc(function.name())).append("</a></li>");
        }
        page(resp, "Workflow", html.append("</ul>").toString());
    }

    private String render(JiraStandIn.WorkflowFunction function, String resource, JiraStandIn.ConfiguredFunction configured) {
        FunctionDescriptor descriptor = new FunctionDescriptor();
        if (configured != null) {
            descriptor.getArgs().putAll(configured.args());
        }
        StringWriter writer = new StringWriter();
        host.getVelocity().render(function.resources().get(resource),
                function.factory().getVelocityParams(resource, descriptor), writer);
        return writer.toString();
    }

    private void page(HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = resp.getWriter();
        writer.write("<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
    }
}
