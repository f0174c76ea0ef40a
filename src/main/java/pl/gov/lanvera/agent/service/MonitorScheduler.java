/*
 * Runs the job from MonitorService on one background thread every 60 seconds, and on cancel kills
 * the process whose pid the configuration holds.
 */
package pl.gov.lanvera.agent.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.wavesoftware.eid.exceptions.Eid;

/**
 * Provides scheduling used for running MonitorService job.
 *
 */
public class MonitorScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorScheduler.class);
    private static final long SECONDS_INTERVAL = 60;

    private final InstallatorConfig installatorConfig;
    private final MonitorService monitorService;
    private ScheduledExecutorService executor;

    public MonitorScheduler(InstallatorConfig installatorConfig, MonitorService monitorService) {
        this.installatorConfig = installatorConfig;
        this.monitorService = monitorService;
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    public void schedule() {
        LOGGER.info(new Eid("20160412:031925").makeLogMessage("Uruchomione sprawdzanie aplikacji co %s sekund",
            SECONDS_INTERVAL));
        // The first run starts immediately; the 60 seconds count from the end of one run to the
        // start of the next, and the single thread keeps runs from overlapping.
        executor.scheduleWithFixedDelay(monitorService.createJob(), 0, SECONDS_INTERVAL, TimeUnit.SECONDS);
    }

    public void cancel() {
        LOGGER.info(new Eid("20160412:031925").makeLogMessage("Zamykanie procesu aplikacji..."));
        // The process is killed before shutdown; shutdown lets a run already in progress finish
        // but starts no further runs.
        monitorService.kill(installatorConfig.getApplicationPid());
        executor.shutdown();
    }
}
