// Stand-in Jira host: the application links, one link to the Confluence server. Its requests are
// real HTTP to that server, authenticated by basic auth with the user given at start.
package standin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public class StandInApplicationLinks implements ReadOnlyApplicationLinkService {
    private final ReadOnlyApplicationLink confluence;

    public StandInApplicationLinks(String confluenceUrl, String username, String password) {
        String authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        ApplicationLinkRequestFactory requestFactory = (methodType, path) ->
                new Request(methodType.name(), URI.create(confluenceUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "")))
                        .addHeader("Authorization", authorization);
        confluence = new ReadOnlyApplicationLink() {
            public ApplicationId getId() {
                return new ApplicationId("confluence-standin");
            }

            public String getName() {
                return "Confluence";
            }

            public URI getDisplayUrl() {
                return URI.create(confluenceUrl);
            }

            // Jira's own links authenticate however each link is set up, for example with OAuth,
            // but this factory always sends basic auth, so every request acts as the one user
            // given at start.
            public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
                return requestFactory;
            }
        };
    }

    public ReadOnlyApplicationLink getApplicationLink(ApplicationId id) {
        return confluence.getId().equals(id) ? confluence : null;
    }

    public ReadOnlyApplicationLink getPrimaryApplicationLink(Class<?> type) {
        return type == ConfluenceApplicationType.class ? confluence : null;
    }

    public Iterable<ReadOnlyApplicationLink> getApplicationLinks(Class<?> type) {
        return type == ConfluenceApplicationType.class ? List.of(confluence) : List.of();
    }

    private static class Request implements ApplicationLinkRequest {
        private final HttpRequest.Builder builder;
        private final String method;
        private String body;

        Request(String method, URI uri) {
            this.method = method;
            this.builder = HttpRequest.newBuilder(uri);
        }

        public ApplicationLinkRequest addHeader(String name, String value) {
            builder.header(name, value);
            return this;
        }

        public ApplicationLinkRequest setRequestBody(String body) {
            this.body = body;
            return this;
        }

        public ApplicationLinkRequest setEntity(Object entity) {
            try {
                return setRequestBody(new ObjectMapper().writeValueAsString(entity));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        private HttpResponse<String> send() throws Exception {
            builder.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
        }

        /**
         * The body of a 2xx answer; any other status is an error.
         */
        public String execute() throws Exception {
            HttpResponse<String> response = send();
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("Status " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        }

        public void execute(ResponseHandler<Response> handler) throws Exception {
            HttpResponse<String> response = send();
            handler.handle(new Response() {
                public int getStatusCode() {
                    return response.statusCode();
                }

                public String getResponseBodyAsString() {
                    return response.body();
                }
            });
        }
    }
}
