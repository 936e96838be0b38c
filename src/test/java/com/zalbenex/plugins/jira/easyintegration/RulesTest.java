/*
 * Checks the plugin's rules directly: placeholder and properties parsing, header string round
 * trips, the retry limit of queued calls, failure logging of REST calls, and the argument checks
 * of two post functions. Services and post functions come from the running host, and each case
 * asserts exact outputs or exception messages.
 */
package com.zalbenex.plugins.jira.easyintegration;

import static com.zalbenex.plugins.jira.easyintegration.TestHost.component;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.jira;
import static com.zalbenex.plugins.jira.easyintegration.TestHost.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalbenex.plugins.jira.easyintegration.entity.EIRestContext;
import com.zalbenex.plugins.jira.easyintegration.error.CallFailedException;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;
import com.zalbenex.plugins.jira.easyintegration.workflow.postfunction.AbstractRestCallerPostFunction;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RulesTest {

    @Test
    public void placeholdersHeadersAndContextParametersAreReadAsTheCallsExpect() {
        // Every {{x}} becomes ${x}, including repeats, while an escaped \{{b}} is left as it is.
        assertEquals("${issue.key}-${a}-${a} \\{{b}}",
                MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat("{{issue.key}}-{{a}}-{{a}} \\{{b}}"));
        // Lines split on CR/LF. b=x=y, the line without a separator and the empty d= are all
        // dropped, and c's key and value are trimmed to c and x y.
        assertEquals(Map.of("a", "1", "c", "x y"),
                MiscAdapterUtil.getPropertiesInField("a=1\r\nb=x=y\nno separator\n c = x y \nd="));
        Map<String, String> headers = Map.of("Accept", "application/json", "X-Key", "DEMO-1");
        assertEquals(headers, MiscAdapterUtil.convertHeadersStringToMap(MiscAdapterUtil.convertHeadersMapToString(headers)));
        // Stored headers separate key and value with @@=@@ and pairs with newlines; the readable
        // form uses = and <br/>.
        assertEquals("Accept=json<br/>X=1", MiscAdapterUtil.humanReadableHeaderString("Accept@@=@@json\nX@@=@@1"));
    }

    @Test
    public void queuedCallIsDroppedOnItsTwelfthFailure() {
        DatabaseService databaseService = component(DatabaseService.class);
        // The saved context waits in the queue until it is sent or dropped.
        databaseService.saveRestContext("RULES-1", "not sent");
        EIRestContext context = waiting("RULES-1").orElseThrow();

        // Eleven failures leave it queued with a fail count of 11; the twelfth removes it.
        for (int failure = 0; failure < 11; failure++) {
            databaseService.updateFailCount(context);
        }
        assertEquals(11, waiting("RULES-1").orElseThrow().getFailCount());
        databaseService.updateFailCount(context);
        assertFalse(waiting("RULES-1").isPresent());
    }

    @Test
    public void callWithAMethodNameOutOfCaseIsLoggedAsFailed() {
        String target = TestHost.rest("test/post?lowercase=" + System.nanoTime());
        RestCallerService restCallerService = component(RestCallerService.class);

        // A lowercase method name must make the call throw CallFailedException and log the target
        // as a failed call.
        assertThrows(CallFailedException.class, () -> restCallerService.call(target, "post", Map.of(), null));
        assertTrue(TestHost.failed(target).isPresent());
    }

    @Test
    public void postFunctionsRefuseMissingOrWrongArguments() {
        Map<String, Object> transientVars = new HashMap<>(Map.of("issue", jira().getJira().getIssueObject("DEMO-1")));
        AbstractRestCallerPostFunction callRest = (AbstractRestCallerPostFunction)
                jira().getWorkflowFunctions().get("call-rest-service-post-function").function();
        AbstractRestCallerPostFunction createPage = (AbstractRestCallerPostFunction)
                jira().getWorkflowFunctions().get("create-confluence-page-post-function").function();

        // A url of "/" is refused with the same message as a missing url.
        assertRefused("'url' parameter should not be empty!", callRest, transientVars, Map.of("url", "/", "method", "GET"));
        assertRefused("'url' parameter should not be empty!", callRest, transientVars, Map.of("method", "GET"));
        assertRefused("'method' parameter should not be empty!", callRest, transientVars, Map.of("url", "http://x", "method", ""));
        Map<String, String> page = new HashMap<>(Map.of("pageId", "12", "spaceKey", "DOC", "pageTitle", "T",
                "parentPageId", "parent", "connectionType", "Credential"));
        // With parentPageId set to the non-numeric "parent", the function must throw exactly this
        // message.
        assertRefused("parentPageId parametresi nümerik deger olmalıdır!", createPage, transientVars, page);
        // With a numeric parent, choosing Application Link with an empty applicationLink must be
        // refused with this message.
        page.putAll(Map.of("parentPageId", "13", "connectionType", "Application Link", "applicationLink", ""));
        assertRefused("applicationLink parametresi seçilmiş olmalıdır", createPage, transientVars, page);
    }

    /**
     * Any RuntimeException passes assertThrows, and only its message is compared, exactly.
     */
    private static void assertRefused(String message, AbstractRestCallerPostFunction function,
                                      Map<String, Object> transientVars, Map<String, String> args) {
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> function.doExecute(transientVars, new HashMap<>(args), null));
        assertEquals(message, refused.getMessage());
    }
}
