// Stand-in Confluence server: a small working replacement for the part of Confluence's REST API that
// the plug-in's ConfluenceService calls. Pages, spaces and labels are kept in memory and are made
// through this API; every request needs basic auth with the user and password given at start.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfluenceStandIn {
    private static final Pattern CONTENT = Pattern.compile("/rest/api/content/(\\d+)(/label)?");
    private static final Pattern TITLE = Pattern.compile("title\\s*~\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Map<String, Object>> pages = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> labels = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(65536);
    private final HttpServer server;
    private final String authorization;

    public static void main(String[] args) throws IOException {
        ConfluenceStandIn confluence = start(Integer.getInteger("confluence.port", 8090),
                System.getProperty("confluence.user", "admin"), System.getProperty("confluence.password", "admin"));
        System.out.println("Confluence stand-in running at " + confluence.getUrl());
    }

    /**
     * Starts the server on the port (0 for a free one).
     */
    public static ConfluenceStandIn start(int port, String username, String password) throws IOException {
        return new ConfluenceStandIn(port, username, password);
    }

    private ConfluenceStandIn(int port, String username, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 400, Map.of("message", String.valueOf(e.getMessage())));
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, Map.of("message", "Authentication required"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        boolean post = "POST".equals(exchange.getRequestMethod());
        JsonNode body = post ? mapper.readTree(exchange.getRequestBody()) : null;
        Matcher content = CONTENT.matcher(path);
        // A GET on /rest/api/content, which lists content in Confluence, gets 404 here, since only
        // a POST to this path is handled.
        if (path.equals("/rest/api/content") && post) {
            send(exchange, 200, page(createPage(body), false));
        } else if (path.equals("/rest/api/search")) {
            // Only the first title ~ "..." clause of the CQL is used, as a case-insensitive
            // substring match over all pages; the rest of the CQL is ignored, and a query with no
            // such clause matches every page, whereas Confluence evaluates the whole CQL.
            Matcher title = TITLE.matcher(parameter(query, "cql"));
            String text = title.find() ? title.group(1).replaceAll("~$", "").replaceAll("\\\\(.)", "$1").toLowerCase() : "";
            List<Map<String, Object>> results = new ArrayList<>();
            pages.values().stream().filter(page -> page.get("title").toString().toLowerCase().contains(text))
                    .forEach(page -> results.add(Map.of("content", page(page, false))));
            // Every match comes back in one response with no paging, unlike Confluence's start and
            // limit.
            send(exchange, 200, Map.of("results", results, "size", results.size()));
        } else if (content.matches() && pages.containsKey(content.group(1))) {
            String id = content.group(1);
            if (content.group(2) == null) {
                send(exchange, 200, page(pages.get(id), parameter(query, "expand").contains("body.storage")));
                return;
            }
            List<Map<String, Object>> pageLabels = labels.computeIfAbsent(id, key -> new ArrayList<>());
            if (post) {
                for (JsonNode label : body.isArray() ? body : mapper.createArrayNode().add(body)) {
                    String name = label.path("name").asText();
                    String prefix = label.path("prefix").asText("global");
                    // A label the page already has is appended again here, unlike Confluence.
                    pageLabels.add(Map.of("prefix", prefix, "name", name, "label", name, "id", String.valueOf(ids.incrementAndGet())));
                }
            }
            send(exchange, 200, Map.of("results", pageLabels, "size", pageLabels.size()));
        } else {
            send(exchange, 404, Map.of("message", "No content found: " + path));
        }
    }

    private Map<String, Object> createPage(JsonNode body) {
        String spaceKey = body.path("space").path("key").asText();
        // Any non-empty space key is taken without checking that the space exists, and titles need
        // not be unique in a space; Confluence rejects both.
        if (spaceKey.isEmpty() || body.path("title").asText().isEmpty()) {
            throw new IllegalArgumentException("A page needs a title and a space key");
        }
        Map<String, Object> page = new LinkedHashMap<>();
        String id = String.valueOf(ids.incrementAndGet());
        page.put("id", id);
        page.put("type", "page");
        page.put("title", body.path("title").asText());
        page.put("space", Map.of("key", spaceKey, "name", spaceKey));
        page.put("ancestorId", body.path("ancestors").path(0).path("id").asText());
        page.put("body", body.path("body").path("storage").path("value").asText());
        page.put("_links", Map.of("webui", "/pages/viewpage.action?pageId=" + id));
        pages.put(id, page);
        return page;
    }

    private Map<String, Object> page(Map<String, Object> page, boolean withBody) {
        Map<String, Object> json = new LinkedHashMap<>(page);
        json.remove("body");
        json.remove("ancestorId");
        json.put("ancestors", page.get("ancestorId").toString().isEmpty() ? List.of() : List.of(Map.of("id", page.get("ancestorId"))));
        if (withBody) {
            json.put("body", Map.of("storage", Map.of("value", page.get("body"), "representation", "storage")));
        }
        return json;
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
