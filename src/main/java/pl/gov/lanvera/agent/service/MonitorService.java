/*
 * Keeps one external application alive. The Runnable from createJob checks, in order, that the
 * recorded PID exists, that a WebSocket health-check endpoint answers, and that the process runs
 * in the active console session. The first failed check decides the action. A missing process is
 * only started, while an unresponsive or wrong-session process is killed by PID and then started
 * again. Starting goes through ApplicationProvider for a verified jar and RunService for the
 * launch, and RunService stores the new PID and session id on InstallatorConfig.getINSTANCE().
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.gov.lanvera.agent.websocket.WebSocketHealthCheckClient;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidIllegalStateException;

public class MonitorService {

    public static Logger logger = LoggerFactory.getLogger(MonitorService.class);
    /**
     * Applies separately to the connect and to the wait for close, so one health check can block
     * for about 60 seconds.
     */
    private static final int HEALTHCHECK_TIMEOUT_IN_SECONDS = 30;

    private final ProcessService processService;
    private final InstallatorConfig installatorConfig;
    private final ApplicationProvider applicationProvider;
    private final RunService runService;

    public MonitorService(InstallatorConfig installatorConfig, ApplicationProvider applicationProvider,
                          ProcessService processService, RunService runService) {
        this.installatorConfig = installatorConfig;
        this.applicationProvider = applicationProvider;
        this.processService = processService;
        this.runService = runService;
    }

    /**
     * Each invocation re-reads the PID from the config. The else-if chain stops at the first
     * failed check, so a dead process is never health-checked or killed, only started.
     */
    public Runnable createJob() {
        return () -> {
            if (!checkRunning(installatorConfig.getApplicationPid())) {
                logger.info(new Eid("20160405:013132").makeLogMessage("Monitorowana aplikacja nie jest uruchomiona. Rozpoczynam uruchamianie..."));
                run();
            } else if (!checkResponsive(getHealthcheckUrl())) {
                logger.warn(new Eid("20160405:013132").makeLogMessage("Monitorowana aplikacja nie odpowiada. Restartowanie..."));
                kill(installatorConfig.getApplicationPid());
                run();
            } else if (!checkSession()) {
                logger.warn(new Eid("20160530:013132").makeLogMessage("Monitorowana aplikacja została uruchomiona w innej sesji. Restartowanie..."));
                kill(installatorConfig.getApplicationPid());
                run();
            } else {
                logger.debug(new Eid("20160405:033709").makeLogMessage("Aplikacja działa i odpowiada. Jej PID %s", installatorConfig.getApplicationPid()));
            }
        };

    }

    /**
     * The provider call's return value is ignored, so it must store the URL in installatorConfig
     * for the second read to return it.
     */
    private String getHealthcheckUrl() {
        if (installatorConfig.getHealthcheckUrl() == null) {
            applicationProvider.createWssHealthCheckUrlFromFile();
        }
        return installatorConfig.getHealthcheckUrl();
    }

    public void kill(int pid) {
        processService.kill(pid);
    }

    /**
     * A negative PID counts as not running without querying the OS, which sends createJob straight
     * to run() without a kill.
     */
    private boolean checkRunning(int pid) {
        if (pid < 0) {
            return false;
        }
        return processService.processExists(pid);
    }

    /**
     * Healthy means only that no exception occurred: a bad or null URI, a failed handshake or a
     * timeout from future.get all reach the catch and return false.
     */
    private static boolean checkResponsive(String uri) {
        SslContextFactory ssl = new SslContextFactory(true);
        WebSocketClient client = new WebSocketClient(ssl);
        try {
            client.start();
            URI healthCheck = new URI(uri);
            ClientUpgradeRequest request = new ClientUpgradeRequest();
            WebSocketHealthCheckClient socket = new WebSocketHealthCheckClient();
            Future<Session> future = client.connect(socket, healthCheck, request);
            future.get(HEALTHCHECK_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
            socket.awaitClose(HEALTHCHECK_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error(new Eid("20160407:031023").makeLogMessage("Błąd podczas wywoływania healthcheck"), e);
            return false;
        } finally {
            // The client is stopped on every path; a failure while stopping is only logged and
            // does not change the result.
            try {
                client.stop();
            } catch (Exception e) {
                logger.error(new Eid("20160407:031615").makeLogMessage("Błąd podczas zamykania klienta WS"), e);
            }
        }
        return true;
    }

    /**
     * Compares the session id stored at launch with the session chosen by
     * RunService.getActiveSessionId. An IllegalStateException while choosing counts as a mismatch,
     * so createJob restarts the application.
     */
    private boolean checkSession() {
        try {
            logger.debug(new Eid("20160530:033709").makeLogMessage("Sprawdzenie zgodności sesji. Aktualny sid %s", installatorConfig.getSessionId()));
            return installatorConfig.getSessionId() == RunService.getActiveSessionId();
        }catch (IllegalStateException e){
            logger.warn(new Eid("20170707:132512").makeLogMessage("Pobranie id aktywnej sesji nie powiodło się"));
            return false;
        }
    }

    /**
     * Never throws: a failure while preparing the temp directory or launching is logged as a
     * warning, and any other exception, including one from getVerifiedJarFile, is logged as an
     * error by the outer handler.
     */
    private void run() {
        try {
            File application = applicationProvider.getVerifiedJarFile(installatorConfig.getApplicationConfigUrl(),
                    installatorConfig.getInstallationDirectoryPath());

            try {
                createWssTmpDirectory();
                runService.runAsUser(application);
            }catch (EidIllegalStateException e){
                logger.warn(new Eid("20170707:075423").makeLogMessage("Uruchomienie wskazanej aplikacji nie powiodło się"), e);
            }

            logger.info(new Eid("20160405:020630").makeLogMessage("Monitorowana aplikacja została uruchomiona"));
        } catch (Exception e) {
            logger.error(new Eid("20160405:020531").makeLogMessage("Uruchomienie monitorowanej aplikacji zakończyło się błędem"), e);
        }
    }

    private void createWssTmpDirectory() {
        InstallatorConfig.getINSTANCE().createWssTmpDirectory();
    }
}
