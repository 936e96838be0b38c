/*
 * Each run turns the stored limit text into a number, fetches the failed calls matching it and
 * hands each to recall in turn.
 */
package com.zalbenex.plugins.jira.easyintegration.job;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.zalbenex.plugins.jira.easyintegration.constant.ParameterEnum;
import com.zalbenex.plugins.jira.easyintegration.entity.EIFailedRest;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;

import java.util.Map;

/**
 * Recalls the failed calls that are still under the "Failed REST Call Limit".
 */
public class FailedRestRetryJob implements PluginJob {

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        RestCallerService restCallerService = (RestCallerService) jobDataMap.get(EIJobScheduler.REST_CALLER_SERVICE);
        ParameterService parameterService = (ParameterService) jobDataMap.get(EIJobScheduler.PARAMETER_SERVICE);

        // Integer.valueOf throws NumberFormatException on text that is not a whole number, ending
        // the run before any recall.
        Integer limit = Integer.valueOf(parameterService.getParameterValueOrDefaultValue(ParameterEnum.FAILED_REST_CALL_LIMIT));
        for (EIFailedRest failedRest : restCallerService.findFailedRestCallsByLimit(limit)) {
            // No exception is caught around recall, so one that throws skips the remaining calls
            // until the next run.
            restCallerService.recall(failedRest);
        }
    }
}
