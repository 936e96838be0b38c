// Stand-in Jira host. It reads the plug-in's atlassian-plugin.xml from the classpath and does what
// Jira does with it: migrates the Active Objects entities, creates the components, servlets, REST
// resources and workflow functions by constructor injection, serves them over HTTP at
// http://localhost:<port>/jira and starts the LifecycleAware components. HostPages plays Jira's own
// part (login, issues, one workflow transition, scheduled jobs).
package standin;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.opensymphony.workflow.FunctionProvider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts an embedded Jetty server that loads the plug-in's atlassian-plugin.xml and builds its
 * entities, components, servlets, REST resources and workflow functions, much as Jira's plug-in
 * system would. Where Jira wires modules through its container, getComponent here first returns an
 * existing host service or component of the requested type, and otherwise creates the first
 * declared component class that fits. create fills the widest constructor's parameters the same
 * way, so dependencies are created on demand. All declared components are created before the HTTP
 * context is built, and LifecycleAware ones are started only once the server is running.
 */
public class JiraStandIn {

    /** A workflow-function module: its factory, its function and its velocity resources by name. */
    public record WorkflowFunction(String key, String name, WorkflowPluginFunctionFactory factory,
                                   FunctionProvider function, Map<String, String> resources) {
    }

    /** A function configured on the transition, with its stored args. */
    public record ConfiguredFunction(String key, Map<String, String> args) {
    }

    private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("org.glassfish.jersey");
    private final List<Object> components = new ArrayList<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Map<String, WorkflowFunction> workflowFunctions = new LinkedHashMap<>();
    private final List<ConfiguredFunction> transitionFunctions = new CopyOnWriteArrayList<>();
    private final Server server = new Server();
    private final String baseUrl;
    private final StandInUsers users;
    private final StandInJira jira;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInVelocity velocity = new StandInVelocity();

    public static void main(String[] args) throws Exception {
        JiraStandIn host = start(Integer.getInteger("jira.port", 2990),
                "jdbc:h2:file:" + new java.io.File(System.getProperty("jira.data", "target/jira-data"), "jira").getAbsolutePath(),
                System.getProperty("confluence.url", "http://localhost:8090"),
                System.getProperty("confluence.user", "admin"), System.getProperty("confluence.password", "admin"));
        System.out.println("Jira stand-in running at " + host.getBaseUrl());
        host.server.join();
    }

    /**
     * Starts the host on the port (0 for a free one) with the database at the JDBC URL.
     */
    public static JiraStandIn start(int port, String jdbcUrl, String confluenceUrl, String confluenceUser,
                                    String confluencePassword) throws Exception {
        return new JiraStandIn(port, jdbcUrl, confluenceUrl, confluenceUser, confluencePassword);
    }

    private JiraStandIn(int port, String jdbcUrl, String confluenceUrl, String confluenceUser,
                        String confluencePassword) throws Exception {
        // Jersey warns that resource instances are no providers; they are registered as resources.
        JERSEY_LOG.setLevel(java.util.logging.Level.SEVERE);
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        baseUrl = "http://localhost:" + connector.getLocalPort() + "/jira";

        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")).getDocumentElement();
        StandInActiveObjects ao = new StandInActiveObjects(jdbcUrl, plugin.getAttribute("key"));
        StandInEvents events = new StandInEvents();
        users = new StandInUsers(baseUrl);
        jira = new StandInJira(events);
        // Always reports that the plug-in has no licence.
        PluginLicenseManager noLicence = Optional::empty;
        // Gives the same absolute base URL for every URL mode, whereas Jira's
        // ApplicationProperties gives only a path for the relative modes.
        ApplicationProperties applicationProperties = urlMode -> baseUrl;
        components.addAll(List.of(ao, events, users, jira, scheduler, velocity, noLicence, applicationProperties,
                new StandInCacheManager(), new UserSearchService() { },
                new StandInApplicationLinks(confluenceUrl, confluenceUser, confluencePassword)));
        ComponentAccessor.initialiseWorker(this::getComponent);

        List<Class<?>> entities = new ArrayList<>();
        for (Element entity : elements(plugin, "entity")) {
            entities.add(load(entity.getTextContent()));
        }
        ao.migrate(entities.toArray(new Class<?>[0]));
        for (Element component : elements(plugin, "component")) {
            componentClasses.add(load(component.getAttribute("class")));
        }
        componentClasses.forEach(this::getComponent);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/jira");
        context.addFilter(new FilterHolder(new AuthenticationFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element servlet : elements(plugin, "servlet")) {
            HttpServlet instance = (HttpServlet) create(load(servlet.getAttribute("class")));
            context.addServlet(new ServletHolder(instance),
                    "/plugins/servlet" + elements(servlet, "url-pattern").get(0).getTextContent().trim());
        }
        for (Element rest : elements(plugin, "rest")) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(new JsonMapper())
                    .register((javax.ws.rs.container.DynamicFeature) (resourceInfo, featureContext) -> {
                        // Only the resource method's own @AnonymousAllowed is checked, so one
                        // placed on the resource class does not admit anonymous calls here,
                        // although Atlassian REST honours it there. Calls without a remote user
                        // get 401.
                        if (!resourceInfo.getResourceMethod().isAnnotationPresent(AnonymousAllowed.class)) {
                            featureContext.register((javax.ws.rs.container.ContainerRequestFilter) request -> {
                                if (users.getRemoteUser() == null) {
                                    request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                                }
                            });
                        }
                    });
            for (Element pkg : elements(rest, "package")) {
                for (Class<?> resource : new ResourceConfig().packages(true, pkg.getTextContent().trim()).getClasses()) {
                    if (resource.isAnnotationPresent(Path.class)) {
                        config.register(create(resource));
                    }
                }
            }
            context.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element function : elements(plugin, "workflow-function")) {
            Map<String, String> resources = new LinkedHashMap<>();
            for (Element resource : elements(function, "resource")) {
                resources.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
            workflowFunctions.put(function.getAttribute("key"), new WorkflowFunction(function.getAttribute("key"),
                    function.getAttribute("name"), (WorkflowPluginFunctionFactory) create(load(function.getAttribute("class"))),
                    (FunctionProvider) create(load(elements(function, "function-class").get(0).getTextContent().trim())),
                    resources));
        }
        HostPages pages = new HostPages(this);
        for (String path : new String[]{"/login.jsp", "/browse/*", "/secure/*"}) {
            context.addServlet(new ServletHolder(pages), path);
        }
        server.setHandler(context);
        server.start();

        for (Object component : components) {
            if (component instanceof LifecycleAware) {
                ((LifecycleAware) component).onStart();
            }
        }
    }

    private static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private Class<?> load(String className) {
        try {
            return Class.forName(className.trim(), true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host service or plug-in component of this type; a declared component is created on first
     * use.
     */
    public synchronized <T> T getComponent(Class<T> type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        for (Class<?> componentClass : componentClasses) {
            if (type.isAssignableFrom(componentClass)) {
                Object component = create(componentClass);
                components.add(component);
                return type.cast(component);
            }
        }
        throw new IllegalStateException("No component of type " + type.getName());
    }

    /**
     * Creates the class through its widest constructor, public or not, each argument by type.
     */
    public Object create(Class<?> type) {
        try {
            Constructor<?> constructor = java.util.Arrays.stream(type.getDeclaredConstructors())
                    .max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
            constructor.setAccessible(true);
            Object[] args = java.util.Arrays.stream(constructor.getParameterTypes()).map(this::getComponent).toArray();
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public StandInUsers getUsers() {
        return users;
    }

    public StandInJira getJira() {
        return jira;
    }

    public StandInScheduler getScheduler() {
        return scheduler;
    }

    public StandInVelocity getVelocity() {
        return velocity;
    }

    public Map<String, WorkflowFunction> getWorkflowFunctions() {
        return workflowFunctions;
    }

    public List<ConfiguredFunction> getTransitionFunctions() {
        return transitionFunctions;
    }

    public void stop() throws Exception {
        scheduler.shutdown();
        server.stop();
    }

    /** JSON as Atlassian REST writes it: Jackson honouring JAXB annotations, DTOs by their fields. */
    private static class JsonMapper implements ContextResolver<ObjectMapper> {
        private final ObjectMapper mapper = new ObjectMapper()
                .setAnnotationIntrospector(AnnotationIntrospector.pair(
                        new JaxbAnnotationIntrospector(TypeFactory.defaultInstance()), new JacksonAnnotationIntrospector()))
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .setVisibility(PropertyAccessor.CREATOR, JsonAutoDetect.Visibility.ANY)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }

    /** Logs the caller in by HTTP basic auth or by the session from login.jsp. */
    private class AuthenticationFilter implements Filter {
        public void init(FilterConfig filterConfig) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpSession session = request.getSession(false);
            StandInUsers.User user = session == null ? null : (StandInUsers.User) session.getAttribute("user");
            String header = request.getHeader("Authorization");
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                user = users.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null);
                if (user == null) {
                    ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            users.setCurrent(user);
            try {
                chain.doFilter(req, resp);
            } finally {
                users.setCurrent(null);
            }
        }

        public void destroy() {
        }
    }
}
