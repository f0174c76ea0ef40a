/*
 * Checks, through mocked collaborators, which commands ServiceManager issues and in what order,
 * without running any of them. The service record file under COI_SERVICES is the only control over
 * what state the service appears to be in. The first test removes that record and expects the full
 * sequence: delete, install, set delayed start, set failure restarts, start. The second test
 * writes a pending state with a process id and expects the service disabled and that process
 * killed.
 */
package pl.gov.lanvera.agent.service;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static pl.gov.lanvera.agent.Fixtures.INSTALL_DIR;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

import pl.gov.lanvera.agent.Fixtures;

/**
 * The commands that ServiceManager builds; "sc queryex" is answered by the sc stand-in, from the
 * service record in COI_SERVICES.
 */
class ServiceManagerTest {

    /**
     * Every command goes to this mock, so the tests verify the calls it receives instead of
     * running them.
     */
    private final SystemCommandService commands = mock(SystemCommandService.class);
    private final ProcessService processes = mock(ProcessService.class);
    private final DeamonAgentService agents = mock(DeamonAgentService.class);
    private final ServiceManager manager = new ServiceManager(Fixtures.CONFIG, commands, processes, agents);
    /**
     * Paths.get throws NullPointerException for a null first element, so the class cannot even be
     * constructed unless COI_SERVICES is set.
     */
    private final Path service = Paths.get(System.getenv("COI_SERVICES"), "COIWebsocketApp");
    private final File agent = new File(INSTALL_DIR, "coiagent.exe");

    @BeforeEach
    void agentFile() throws Exception {
        // Both lookups return the same file, so the expected command lines hold whichever one the
        // manager calls.
        when(agents.getExistingOrUnpackAgentFile()).thenReturn(agent);
        when(agents.removeAndUnpackAgent()).thenReturn(agent);
        // The record's directory must exist before the tests delete or write the record.
        Files.createDirectories(service.getParent());
    }

    /**
     * argThat returns null, so use this only as an argument inside verify; it matches when the
     * builder's command list is equal element by element and in order.
     */
    private static ProcessBuilder command(String... command) {
        return argThat(builder -> builder.command().equals(List.of(command)));
    }

    @Test
    void installAndRunUninstallsInstallsConfiguresAndStartsTheService() throws Exception {
        // Both tests share this path, so a record left by the other test is removed first.
        Files.deleteIfExists(service);

        manager.installAndRun(new File(INSTALL_DIR, "coi-agent.jar"));

        String agentPath = agent.getAbsolutePath();
        // Only the relative order of these calls is checked; other calls may fall between them.
        InOrder order = inOrder(commands);
        order.verify(commands).execute(eq(30), command("\"" + agentPath + "\"", "//DS//COIWebsocketApp"));
        // This one goes through executeCMD as a single string, so paths are quoted by hand; the
        // classpath is INSTALL_DIR plus the jar name with no separator added.
        order.verify(commands).executeCMD(30, "\"" + agentPath + "\" install COIWebsocketApp --Install=\"" + agentPath
                + "\" --Description=\"COI Websocket Application\" --DisplayName=\"COI Websocket Application\""
                + " --StartMode=jvm --StopMode=jvm --Startup=auto --Classpath=\"" + INSTALL_DIR + "coi-agent.jar\""
                + " --StartClass=pl.gov.lanvera.agent.AgentService --StartMethod=main ++StartParams=-m"
                + " --StopClass=pl.gov.lanvera.agent.AgentService --StopMethod=stop --LogPath=\""
                + Fixtures.CONFIG.getInstallationPathWithoutSeparator() + "\" --LogLevel=INFO --StdError=auto"
                + " --StdOutput=auto --LogPrefix=service");
        order.verify(commands).execute(eq(30), command("sc", "config", "COIWebsocketApp", "start=", "delayed-auto"));
        // Resets the failure count after 30000 and restarts after 60000 on each of the first three
        // failures.
        order.verify(commands).execute(eq(30), command("sc", "failure", "COIWebsocketApp", "reset=", "30000",
                "actions=", "restart/60000/restart/60000/restart/60000"));
        order.verify(commands).execute(eq(30), command("net", "start", "COIWebsocketApp"));
        // On a fresh install no process is killed and the service is not disabled.
        verify(processes, never()).kill(anyInt());
        verify(commands, never()).execute(eq(30), command("sc", "config", "COIWebsocketApp", "start=", "disabled"));
    }

    @Test
    void aServiceNeitherRunningNorStoppedIsDisabledAndItsProcessKilled() throws Exception {
        // The first line is the state and the second the process id; kill must receive exactly
        // 4242.
        Files.write(service, List.of("STOP_PENDING", "4242"));

        manager.uninstallService();

        verify(commands).execute(eq(30), command("sc", "config", "COIWebsocketApp", "start=", "disabled"));
        verify(processes).kill(4242);
    }
}
