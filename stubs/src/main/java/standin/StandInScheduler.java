// Stand-in Jira host: SAL's PluginScheduler on a timer. A job can also be run at once by its key.
package standin;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class StandInScheduler implements PluginScheduler {
    private static final Logger LOG = Logger.getLogger(StandInScheduler.class);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "plugin-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Runnable> jobs = new ConcurrentHashMap<>();

    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
                            Date startTime, long repeatInterval) {
        Runnable job = () -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (Exception e) {
                LOG.error("Scheduled job " + jobKey + " failed", e);
            }
        };
        jobs.put(jobKey, job);
        long delay = Math.max(0, startTime.getTime() - System.currentTimeMillis());
        timer.scheduleAtFixedRate(() -> runNow(jobKey), delay, repeatInterval, TimeUnit.MILLISECONDS);
    }

    public Map<String, Runnable> getJobs() {
        return jobs;
    }

    /**
     * Runs the job in the calling thread; false when no job has this key.
     */
    public synchronized boolean runNow(String jobKey) {
        Runnable job = jobs.get(jobKey);
        if (job != null) {
            job.run();
        }
        return job != null;
    }

    public void shutdown() {
        timer.shutdownNow();
    }
}
