/*
 * Once the plug-in starts, onStart puts the three services into a single job-data map under the
 * package-private key constants and registers three recurring jobs with the SAL plugin scheduler.
 * Every job gets the same map and reads its services back by those keys, so a renamed key here
 * must match the job classes. Each job first runs one interval after start, then every interval
 * after that.
 */
package com.zalbenex.plugins.jira.easyintegration.job;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.zalbenex.plugins.jira.easyintegration.service.DatabaseService;
import com.zalbenex.plugins.jira.easyintegration.service.ParameterService;
import com.zalbenex.plugins.jira.easyintegration.service.RestCallerService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the background jobs once the plug-in has started: queued calls sent, failed calls
 * retried, old call logs archived. The jobs get the services through their job data.
 */
public class EIJobScheduler implements LifecycleAware {

    /**
     * Public keys name the jobs to the scheduler; code outside this package, such as the tests,
     * uses them to run a job on demand.
     */
    public static final String REST_CONTEXT_QUEUE_JOB = "easyintegration-rest-context-queue-job";
    public static final String FAILED_REST_RETRY_JOB = "easyintegration-failed-rest-retry-job";
    public static final String REST_LOG_ARCHIVE_JOB = "easyintegration-rest-log-archive-job";

    static final String REST_CALLER_SERVICE = "restCallerService";
    static final String DATABASE_SERVICE = "databaseService";
    static final String PARAMETER_SERVICE = "parameterService";

    private final PluginScheduler pluginScheduler;
    private final RestCallerService restCallerService;
    private final DatabaseService databaseService;
    private final ParameterService parameterService;

    public EIJobScheduler(PluginScheduler pluginScheduler, RestCallerService restCallerService,
                          DatabaseService databaseService, ParameterService parameterService) {
        this.pluginScheduler = pluginScheduler;
        this.restCallerService = restCallerService;
        this.databaseService = databaseService;
        this.parameterService = parameterService;
    }

    @Override
    public void onStart() {
        // One map is shared by all three jobs, each taking only the services it needs.
        Map<String, Object> jobData = new HashMap<>();
        jobData.put(REST_CALLER_SERVICE, restCallerService);
        jobData.put(DATABASE_SERVICE, databaseService);
        jobData.put(PARAMETER_SERVICE, parameterService);

        // Intervals in milliseconds: 60,000 for the queue, 600,000 for retries, 86,400,000 for the
        // archive.
        schedule(REST_CONTEXT_QUEUE_JOB, RestContextQueueJob.class, jobData, TimeUnit.MINUTES.toMillis(1));
        schedule(FAILED_REST_RETRY_JOB, FailedRestRetryJob.class, jobData, TimeUnit.MINUTES.toMillis(10));
        schedule(REST_LOG_ARCHIVE_JOB, RestLogArchiveJob.class, jobData, TimeUnit.DAYS.toMillis(1));
    }

    private void schedule(String jobKey, Class<? extends PluginJob> jobClass,
                          Map<String, Object> jobData, long interval) {
        // The start date is now plus the interval, so the queue job first runs about a minute
        // after start, not at once.
        pluginScheduler.scheduleJob(jobKey, jobClass, jobData, new Date(System.currentTimeMillis() + interval), interval);
    }
}
