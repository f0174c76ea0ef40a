/*
 * Tests AgentService in two ways. The first runs main and reads what it prints to the console for
 * help, missing and unknown arguments. The second calls start directly, with the installer, SSL
 * configurator, monitor scheduler and Runtime all mocked. The start tests fix the order of its
 * branches: help wins over install; install prepares SSL after installing and returns false; an
 * update that starts returns false. Otherwise start registers a shutdown hook and returns true,
 * checking for updates unless skipped and scheduling the monitor only when asked.
 */
package pl.gov.lanvera.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

import pl.gov.lanvera.agent.args.ArgumentDTO;
import pl.gov.lanvera.agent.service.Installator;
import pl.gov.lanvera.agent.service.MonitorScheduler;
import pl.gov.lanvera.agent.service.SslConfigurator;

class AgentServiceTest {

    /**
     * The option labels the printed option list must hold, each as its short and long names appear
     * together.
     */
    private static final List<String> OPTIONS =
            List.of("-f, --first", "-h, --help", "-i, --install", "-m, --monitor", "--skip-update, --su");

    private final Runtime runtime = mock(Runtime.class);
    /**
     * Overriding getRuntime sends the shutdown-hook registration to the mock, so no hook is added
     * to the JVM running the tests.
     */
    private final AgentService agent = new AgentService() {
        @Override
        protected Runtime getRuntime() {
            return runtime;
        }
    };

    /**
     * Fresh mocks before each test keep verifications from one test out of the next; the fields
     * must be writable from this package.
     */
    @BeforeEach
    void mockServices() {
        agent.installator = mock(Installator.class);
        agent.sslConfigurator = mock(SslConfigurator.class);
        agent.monitorScheduler = mock(MonitorScheduler.class);
    }

    /** What main logs to the console, which is System.out as it is when main configures logging. */
    private static String runMain(String... args) {
        // Both streams are saved and restored in finally because main may replace either one, for
        // example by redirecting them into the logger.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before main returns.
        System.setOut(new PrintStream(console, true));
        try {
            AgentService.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return console.toString();
    }

    @Test
    void helpPrintsTheOptionListAndEnds() {
        String console = runMain("-h");

        assertTrue(console.contains("Execution params: -h"), console);
        OPTIONS.forEach(option -> assertTrue(console.contains(option), option));
        assertTrue(console.contains("Pierwsze uruchomienie instalatora."), console);
    }

    @Test
    void noOrUnknownArgumentsLogTheErrorAndTheOptionListOnly() {
        // Two separate runs, because no arguments and an unknown argument log different error ids.
        String none = runMain();
        String unknown = runMain("-x");

        assertTrue(none.contains("[20170105:193042]") && none.contains("Nie podano argument"), none);
        assertTrue(unknown.contains("[20170105:193016]") && unknown.contains("Podano nieprawid"), unknown);
        for (String console : List.of(none, unknown)) {
            OPTIONS.forEach(option -> assertTrue(console.contains(option), option));
            // No text naming these services may appear, which shows main stops after the option
            // list, before any service logs.
            assertFalse(console.contains("Downloader") || console.contains("MonitorScheduler"), console);
        }
    }

    @Test
    void helpComesBeforeInstall() {
        // Help alone decides the result even with install set; not even Runtime is touched.
        assertFalse(agent.start(ArgumentDTO.builder().help(true).install(true).build()));

        verifyNoInteractions(agent.installator, agent.sslConfigurator, agent.monitorScheduler, runtime);
    }

    @Test
    void installPreparesSslAfterTheInstallationAndSkipsTheUpdateCheck() {
        // Install with the monitor switch still returns false and never schedules the monitor.
        assertFalse(agent.start(ArgumentDTO.builder().install(true).scheduleMonitor(true).build()));

        InOrder order = inOrder(agent.installator, agent.sslConfigurator);
        order.verify(agent.installator).install();
        order.verify(agent.sslConfigurator).prepareSSLConfiguration();
        verify(agent.installator, never()).checkVersionAndRunAutoUpdate();
        verifyNoInteractions(agent.monitorScheduler, runtime);
    }

    @Test
    void anUpdateThatStartsEndsTheStart() {
        // A started update means the new installer takes over, so this start must end before the
        // monitor or the hook.
        when(agent.installator.checkVersionAndRunAutoUpdate()).thenReturn(true);

        assertFalse(agent.start(ArgumentDTO.builder().scheduleMonitor(true).build()));

        verifyNoInteractions(agent.monitorScheduler, runtime);
    }

    @Test
    void theShutdownHookIsRegisteredWithoutMonitorToo() {
        // With no switches start still returns true and adds the hook; only the monitor is left
        // out.
        assertTrue(agent.start(ArgumentDTO.builder().build()));

        verify(agent.installator).checkVersionAndRunAutoUpdate();
        verify(agent.monitorScheduler, never()).schedule();
        verify(runtime).addShutdownHook(any());
    }

    @Test
    void monitorIsScheduledWithoutTheUpdateCheckWhenSkipped() {
        // skip-update removes only the update check; scheduling and the hook still happen.
        assertTrue(agent.start(ArgumentDTO.builder().scheduleMonitor(true).skipUpdate(true).build()));

        verify(agent.installator, never()).checkVersionAndRunAutoUpdate();
        verify(agent.monitorScheduler).schedule();
        verify(runtime).addShutdownHook(any());
    }
}
