package pl.gov.lanvera.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.gov.lanvera.agent.Fixtures.CONFIG;
import static pl.gov.lanvera.agent.Fixtures.INSTALL_DIR;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.gov.lanvera.stubs.DistributionServer;

/**
 * The monitor job and the stop, as AgentService joins them. Starting the application as the
 * console user (JNA) cannot run on Linux, so the monitor is followed up to there.
 */
class MonitorJobTest {

    @TempDir
    Path served;

    @Test
    void theMonitorFetchesTheVerifiedApplicationOfAStoppedOne() throws Exception {
        byte[] application = "application jar".getBytes();
        Files.write(served.resolve("coi-websocket-app.jar"), application);
        Files.createDirectories(Paths.get(INSTALL_DIR));
        Files.deleteIfExists(Paths.get(INSTALL_DIR, "coi-websocket-app.jar"));
        Files.deleteIfExists(Paths.get(INSTALL_DIR, "wss_configuration.xml"));
        // Leaves an empty pid file in place.
        Files.write(Paths.get(CONFIG.getPidFileLocation()), new byte[0]);
        DistributionServer distribution = Fixtures.distribution(Fixtures.DISTRIBUTION_PORT, served, Fixtures.signer());
        AgentService agent = new AgentService();
        try {
            agent.monitorScheduler.schedule();
            Path jar = Paths.get(INSTALL_DIR, "coi-websocket-app.jar");
            // Up to 100 waits of 100 ms, about ten seconds; the size check keeps the loop going
            // while the file exists but is still being written.
            for (int i = 0; i < 100 && !(Files.exists(jar) && Files.size(jar) == application.length); i++) {
                Thread.sleep(100);
            }
            assertArrayEquals(application, Files.readAllBytes(jar));
            assertTrue(Files.readString(Paths.get(INSTALL_DIR, "wss_configuration.xml")).contains("<httpsPort>8449</httpsPort>"));
        } finally {
            // Cancelled in finally, so the scheduled job does not keep running into later tests.
            agent.monitorScheduler.cancel();
            distribution.stop();
        }
    }

    @Test
    void stopKillsTheApplicationProcess() throws Exception {
        Files.createDirectories(Paths.get(INSTALL_DIR));
        // Relies on the Unix sleep command; 60 seconds outlasts the ten-second wait below, so only
        // the stop can end the process in time.
        Process application = new ProcessBuilder("sleep", "60").start();
        // The long pid is narrowed to int to match setApplicationPid.
        CONFIG.setApplicationPid((int) application.pid());

        AgentService.stop(new String[0]);

        // waitFor returns true only if the process exits within ten seconds.
        assertTrue(application.waitFor(10, TimeUnit.SECONDS));
        assertFalse(application.isAlive());
    }
}
