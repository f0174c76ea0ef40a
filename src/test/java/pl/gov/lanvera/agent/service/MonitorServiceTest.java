package pl.gov.lanvera.agent.service;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static pl.gov.lanvera.agent.Fixtures.CONFIG;
import static pl.gov.lanvera.agent.Fixtures.INSTALL_DIR;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

import pl.gov.lanvera.stubs.WebsocketApplication;

/**
 * The monitor job's branches; the health check goes over wss to the websocket application
 * stand-in, or to a port where nothing listens.
 */
class MonitorServiceTest {

    /**
     * Written into the shared config before each test; kill must receive exactly this pid.
     */
    private static final int PID = 4242;
    private static final int SESSION = 1;

    @TempDir
    static Path keyStoreFolder;
    private static Server application;
    private static int applicationPort;
    private static int closedPort;

    private final ApplicationProvider applications = mock(ApplicationProvider.class);
    private final ProcessService processes = mock(ProcessService.class);
    private final RunService runs = mock(RunService.class);
    private final MonitorService monitor = new MonitorService(CONFIG, applications, processes, runs);
    private final File jar = new File(INSTALL_DIR, "coi-websocket-app.jar");

    /**
     * Binding to port 0 gets a free port, which is released on close; nothing here listens on
     * closedPort later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void startApplication() throws Exception {
        String keyStore = keyStoreFolder.resolve("truststore.jks").toString();
        CertificateGenerationService.getInstance().generateSSLCertificate(keyStore);
        applicationPort = freePort();
        closedPort = freePort();
        application = WebsocketApplication.start(applicationPort, keyStore);
        Files.createDirectories(Paths.get(INSTALL_DIR));
    }

    @AfterAll
    static void stopApplication() throws Exception {
        application.stop();
    }

    @BeforeEach
    void runningApplication() {
        CONFIG.setApplicationPid(PID);
        CONFIG.setSessionId(SESSION);
        CONFIG.createHealthCheckUrl(applicationPort);
        // Stubbed only for these exact arguments; any others get the mock's default null.
        when(applications.getVerifiedJarFile(CONFIG.getApplicationConfigUrl(), INSTALL_DIR)).thenReturn(jar);
    }

    private void runJob(int activeSession) {
        // A static mock is active only on this thread and only inside the try, so the job runs
        // synchronously here and later tests see the real method.
        try (MockedStatic<RunService> sessions = mockStatic(RunService.class)) {
            sessions.when(RunService::getActiveSessionId).thenReturn(activeSession);
            monitor.createJob().run();
        }
    }

    private void verifyKilledAndStartedAgain() throws Exception {
        InOrder order = inOrder(processes, runs);
        // The kill must come before the start.
        order.verify(processes).kill(PID);
        order.verify(runs).runAsUser(jar);
    }

    @Test
    void aStoppedApplicationIsStarted() throws Exception {
        when(processes.processExists(PID)).thenReturn(false);
        // the start creates coi-wss-tmp, with no ACL where the file system has none
        Path wssTmp = Paths.get(System.getProperty("user.dir"), "coi-wss-tmp");
        // Deleting the folder first proves that the start creates it.
        FileUtils.deleteDirectory(wssTmp.toFile());

        runJob(SESSION);

        assertTrue(Files.isDirectory(wssTmp));
        verify(runs).runAsUser(jar);
        verify(processes, never()).kill(anyInt());
    }

    @Test
    void anUnresponsiveApplicationIsKilledAndStartedAgain() throws Exception {
        when(processes.processExists(PID)).thenReturn(true);
        // Nothing answers on closedPort, so the health check fails.
        CONFIG.createHealthCheckUrl(closedPort);

        runJob(SESSION);

        verifyKilledAndStartedAgain();
    }

    @Test
    void anApplicationOfAnotherSessionIsKilledAndStartedAgain() throws Exception {
        when(processes.processExists(PID)).thenReturn(true);

        // Active session 2 differs from the recorded session 1.
        runJob(SESSION + 1);

        verifyKilledAndStartedAgain();
    }

    @Test
    void aRunningResponsiveApplicationOfTheSessionIsLeftAlone() throws Exception {
        when(processes.processExists(PID)).thenReturn(true);

        runJob(SESSION);

        verify(processes, never()).kill(anyInt());
        verifyNoInteractions(runs);
        // A healthy application means the jar is not even fetched.
        verify(applications, never()).getVerifiedJarFile(any(), any());
    }
}
