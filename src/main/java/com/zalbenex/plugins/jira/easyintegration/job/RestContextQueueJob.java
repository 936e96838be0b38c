/*
 * Each queued row is rebuilt from its serialized form, evaluated and then called, in that order,
 * since call takes the evaluated context.
 */
package com.zalbenex.plugins.jira.easyintegration.job;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestContext;
import com.zalbenex.plugins.jira.easyintegration.error.CallFailedException;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerContext;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;

import java.util.Map;

/**
 * Sends the calls queued with async: a sent call's row is deleted, a failed one counts a failure.
 */
public class RestContextQueueJob implements PluginJob {

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        RestCallerService restCallerService = (RestCallerService) jobDataMap.get(EIJobScheduler.REST_CALLER_SERVICE);
        DatabaseService databaseService = (DatabaseService) jobDataMap.get(EIJobScheduler.DATABASE_SERVICE);

        for (EIRestContext restContext : databaseService.getWaitingRestCalls()) {
            try {
                RestCallerContext context = restCallerService.buildContextFromSerialized(restContext);
                restCallerService.call(restCallerService.evaluateContext(context));
                // Deletion comes only after call returns, so a row whose call throws is never
                // removed here.
                databaseService.deleteRestContext(restContext);
            } catch (CallFailedException cfe) {
                databaseService.updateFailCount(restContext);
            }
        }
    }
}
