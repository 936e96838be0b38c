/*
 * Builds, sends, records and replays outbound HTTP calls made with RestAssured. A
 * RestCallerContext comes from initializeRest. It can be passed through evaluateContext, which
 * renders the Velocity templates in its parameters, headers, URL and body against issue, user and
 * helper objects. It is then sent by call. A request that returns is stored through
 * DatabaseService with its status and body. A request that throws is stored with its stack trace
 * and either recorded as a failed call or counted as a further retry. recall and
 * buildContextFromRestLog rebuild a context from a stored log so a failed call can be sent again,
 * deleting its failed record on success.
 */
package com.zalbenex.plugins.jira.easyintegration.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.velocity.VelocityManager;
import com.zalbenex.plugins.jira.easyintegration.constant.AuthorizationType;
import com.zalbenex.plugins.jira.easyintegration.constant.RCConstants;
import com.zalbenex.plugins.jira.easyintegration.dto.CredentialDto;
import com.zalbenex.plugins.jira.easyintegration.entity.EIFailedRest;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestContext;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLog;
import com.zalbenex.plugins.jira.easyintegration.error.CallFailedException;
import com.zalbenex.plugins.jira.easyintegration.service.common.AbstractService;
import com.zalbenex.plugins.jira.easyintegration.util.DateTimeFormatter;
import com.zalbenex.plugins.jira.easyintegration.util.MiscAdapterUtil;
import com.zalbenex.plugins.jira.easyintegration.util.Utils;

import io.restassured.RestAssured;
import io.restassured.config.LogConfig;
import io.restassured.http.Method;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class RestCallerService extends AbstractService {
    private final DatabaseService databaseService;
    private final CredentialService credentialService;
    private final RestCallerContextSerializerService serializerService;
    private final CustomFieldManager customFieldManager;
    private final UserManager userManager;
    private VelocityManager velocityManager;

    public RestCallerService(DatabaseService databaseService, CredentialService credentialService, RestCallerContextSerializerService serializerService, CustomFieldManager customFieldManager, UserManager userManager) {
        this.databaseService = databaseService;
        this.credentialService = credentialService;
        this.serializerService = serializerService;
        this.customFieldManager = customFieldManager;
        this.userManager = userManager;
        // Taken from ComponentAccessor at construction rather than passed in; all template
        // rendering in evaluateContext goes through this one instance.
        this.velocityManager = ComponentAccessor.getVelocityManager();
    }

    /**
     * Sends the given values without running evaluateContext, so any template markers in the URL,
     * headers or body go out literally.
     */
    public Response call(String url, String method, Map<String, String> headers, String body) {
        RestCallerContext context = initializeRest(url, method).headers(headers).body(body);

        return call(context);
    }

    /**
     * Order matters: context parameters are rendered first and merged into the parameter map so
     * headers, URL and body can refer to them by name; headers come next, then URL and body. A
     * context parameter named like a built-in such as issue or user replaces that built-in for the
     * later steps. The context is changed in place and also returned.
     */
    public RestCallerContext evaluateContext(RestCallerContext context) {
        Map<String, Object> velocityParameters = getBuiltinVelocityParameters(context);

        //Add rest calling comment to velocity
        velocityParameters.put("comment", context.comment());
        //Rest calling params manipulating as velocity properties used for body and header post
        Map<String, String> encodedContextParameters = MiscAdapterUtil.getPropertiesInField(context.contextParameters())
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> velocityManager.getEncodedBodyForContent(entry.getValue(), RCConstants.VELOCITY_URL, velocityParameters)));
        // The parameter values above were rendered against the built-ins alone, before this merge,
        // so one context parameter cannot refer to another.
        velocityParameters.putAll(encodedContextParameters);

        //Velocity manipulating custom headers
        String headersAsString = MiscAdapterUtil.replaceDoubleCurlyBracketToVelocityFormat(context.headersAsString());
        // The text stored back has its double-curly markers converted but is not rendered;
        // rendering is applied to each header value in the map built next.
        context.headersAsString(headersAsString);
        Map<String, String> headers = MiscAdapterUtil
                .getPropertiesInField(headersAsString)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> velocityManager.getEncodedBodyForContent(entry.getValue(), RCConstants.VELOCITY_URL, velocityParameters)));
        context.headers(headers);

        //Velocity manipulating url and body
        context.url(velocityManager.getEncodedBodyForContent(context.url(), RCConstants.VELOCITY_URL, velocityParameters));
        // URL and body see the built-ins plus the already rendered context parameters.
        context.body(velocityManager.getEncodedBodyForContent(context.body(), RCConstants.VELOCITY_URL, velocityParameters));

        return context;
    }

    public RestCallerContext initializeRest(String url, String method) {
        return new RestCallerContext(url, method);
    }

    /**
     * Headers are set before credentials and body; preemptive basic auth sends the Authorization
     * header on the first request without waiting for a challenge. Any exception raised while
     * sending or recording is caught, stored through the three-argument logCall, and replaced by a
     * CallFailedException built with no arguments, so callers learn only that the call failed.
     */
    public Response call(RestCallerContext context) {
        RequestSpecification spec = RestAssured.given();
        spec.headers(context.headers());

        if (context.basicAuthentication())
            spec.auth().preemptive().basic(context.username(), context.password());

        if (context.containsBody())
            spec.body(context.body());

        info("[>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>]");
        // Logs the full request and body at the logging framework's own level and not through the
        // prefixed helpers; the Authorization header's value is masked.
        spec.config(RestAssured.config().logConfig(LogConfig.logConfig().blacklistHeader("Authorization")));
        spec.log().all(true);

        // Declared outside the try so the catch block can tell whether a response arrived; null
        // there means the request itself threw.
        Response response = null;
        try {
            // Method.valueOf expects RestAssured's upper-case name, e.g. "POST"; "post" throws
            // IllegalArgumentException, which the catch below treats as a failed call with no
            // response.
            response = spec.request(getMethod(context.method()), context.url());

            // The database record is written before the response is printed to the log.
            logCall(context, response);

            info("[<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<]");
            if (null != response) {
                response
                        .then()
                        .log()
                        .all(true);
                info("[----------------------------------------------------------------]");
            }

            return response;
        } catch (Exception e) {
            // response is non-null here only when the request returned and a later step threw;
            // such a call is then stored as an ordinary result rather than as a failure.
            logCall(context, response, e);
            throw new CallFailedException();
        }
    }

    /**
     * Returns true when the replay gets any response, whatever its status code, after deleting the
     * failed record; returns false when call throws, by which time logCall has updated the retry
     * state of this failed record. An exception while building the context is not caught here.
     */
    public boolean recall(EIFailedRest failedRest) {
        EIRestLog restLog = failedRest.getRest();
        RestCallerContext context = buildContextFromRestLog(restLog);
        // Carrying the failed record's id lets a repeated failure update that record instead of
        // creating a new one; buildContextFromRestLog has already marked the context as a retry.
        context.priorCallerId(failedRest.getID());

        try {
            call(context);

            deleteFailedRestCall(failedRest);
        } catch (CallFailedException cfe) {
            return false;
        }

        return true;
    }

    /**
     * No Velocity evaluation is done here, since the log holds the URL, headers and body exactly
     * as they were sent.
     */
    public RestCallerContext buildContextFromRestLog(EIRestLog restLog) {
        RestCallerContext context = initializeRest(restLog.getUrl(), restLog.getMethod());
        context
                .retry(true)
                .body(restLog.getBody())
                .issueKey(restLog.getIssueKey());

        // Null or empty header text leaves the context's headers as initializeRest set them.
        if (StringUtils.isNotEmpty(restLog.getHeaders()))
            context.headers(MiscAdapterUtil.convertHeadersStringToMap(restLog.getHeaders()));

        // Credentials are looked up by id when the context is rebuilt, so the currently stored
        // username and password are sent with basic authentication.
        if (null != restLog.getCredentialId()) {
            CredentialDto credential = credentialService.getCredentialById(restLog.getCredentialId());
            context
                    .authorizationType(AuthorizationType.Basic)
                    .credentialId(credential.getId())
                    .username(credential.getUsername())
                    .password(credential.getPassword());
        }

        return context;
    }

    private void logCall(RestCallerContext context, Response response) {
        // prettyPrint prints the response body to standard output as well as returning it for
        // storage.
        databaseService.saveRestCall(context.issueKey(), context.url(), context.method(), MiscAdapterUtil.convertHeadersMapToString(context.headers()), context.body(), response.statusCode(), null != response.body() ? response.body().prettyPrint() : "", context.credentialId());
    }

    /**
     * Reached only from the catch block in call.
     */
    private void logCall(RestCallerContext context, Response response, Exception e) {
        if (null != response)
            logCall(context, response);
        else if (null != e) {
            // With no response there is no status, so null is stored and the exception's stack
            // trace takes the place of the response body.
            EIRestLog rest = databaseService.saveRestCall(context.issueKey(), context.url(), context.method(), MiscAdapterUtil.convertHeadersMapToString(context.headers()), context.body(), null, ExceptionUtils.getStackTrace(e), context.credentialId());

            //Save rest as failed
            if (context.isNotRetry())
                databaseService.saveFailedRest(rest);
            else
                databaseService.updateFailedRestRetry(context.priorCallerId());
        }
    }

    public EIRestLog findRestCallLogById(Integer id) {
        return databaseService.getRestLogById(id);
    }

    public EIRestLog[] findRestCallLogsSinceLastWeek() {
        return databaseService.findRestCallLogsSinceLastWeek();
    }

    public EIFailedRest[] findFailedRestCalls() {
        return databaseService.findFailedRestCalls();
    }

    public EIFailedRest getFailedRestCallById(Integer id) {
        return databaseService.getFailedRestCallById(id);
    }

    public void deleteFailedRestCall(EIFailedRest failedRest) {
        databaseService.deleteFailedRestCall(failedRest);
    }

    private Method getMethod(String methodName) {
        return Method.valueOf(methodName);
    }

    /**
     * Stores the whole context as text under its issue key; buildContextFromSerialized turns that
     * text back into a context.
     */
    public void serializeToDatabase(RestCallerContext context) {
        String serialized = serializerService.objectToString(context);
        databaseService.saveRestContext(context.issueKey(), serialized);
    }


    public RestCallerContext buildContextFromSerialized(EIRestContext restContext) {
        return serializerService.stringToObject(restContext.getContextString());
    }

    /**
     * A new map is built on each call, so what evaluateContext adds to it does not reach other
     * contexts. The ComponentAccessor, DateTimeFormatter and Utils instances let templates call
     * their methods. baseUrl is the absolute base URL from SAL's ApplicationProperties.
     */
    public Map<String, Object> getBuiltinVelocityParameters(RestCallerContext context) {
        Map<String, Object> velocityParameters = new HashMap<>();
        velocityParameters.put("issue", context.issue());
        velocityParameters.put("transientIssue", context.transientIssue());
        velocityParameters.put("customFieldManager", customFieldManager);
        velocityParameters.put("ComponentAccessor", new ComponentAccessor());
        velocityParameters.put("user", userManager.getUserByKey(context.loggedInUserkey()));
        velocityParameters.put("DateTimeFormatter", new DateTimeFormatter());
        velocityParameters.put("Utils", new Utils());
        velocityParameters.put("baseUrl", ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class).getBaseUrl(UrlMode.ABSOLUTE));

        return velocityParameters;
    }

    /**
     * The limit is passed straight to DatabaseService, which decides how it filters the failed
     * calls.
     */
    public EIFailedRest[] findFailedRestCallsByLimit(Integer retryLimitFailedRestCalls) {
         return databaseService.findFailedRestCallsByLimit(retryLimitFailedRestCalls);
    }
}
