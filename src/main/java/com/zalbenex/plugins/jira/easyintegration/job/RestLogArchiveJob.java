/*
 * Each run hands every log the database service returns by age to archiveRestLog in turn, one at a
 * time.
 */
package com.zalbenex.plugins.jira.easyintegration.job;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.zalbenex.plugins.jira.easyintegration.entity.EIRestLog;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;

import java.util.Map;

/**
 * Moves the call logs older than a month to the archive.
 */
public class RestLogArchiveJob implements PluginJob {

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        DatabaseService databaseService = (DatabaseService) jobDataMap.get(EIJobScheduler.DATABASE_SERVICE);

        for (EIRestLog restLog : databaseService.findRestCallLogsOlderThanMonth()) {
            // Nothing is caught, so a log that fails to archive stops the run, and the rest wait
            // for the next day's run.
            databaseService.archiveRestLog(restLog);
        }
    }
}
