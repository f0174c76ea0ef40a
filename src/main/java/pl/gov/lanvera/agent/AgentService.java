/*
 * Builds the agent's whole service graph once, in a static instance created when the class loads,
 * then drives one command-line run through it. main prepares the look and feel and logging, logs
 * the environment, turns the arguments into an ArgumentDTO and hands it to start. start chooses
 * among printing help, installing, auto-updating and scheduling monitoring. The static
 * installatorConfig is shared state: the constructor assigns it, and the static methods read it
 * afterwards. The static stop is the shutdown entry, and it cancels the monitor scheduler.
 */
package pl.gov.lanvera.agent;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import joptsimple.OptionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.args.ArgumentConfiguration;
import pl.gov.lanvera.agent.args.ArgumentDTO;
import pl.gov.lanvera.agent.args.ArgumentParser;
import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.gov.lanvera.agent.domain.ConfigurationParser;
import pl.gov.lanvera.agent.logger.LoggerProperties;
import pl.gov.lanvera.agent.logger.LoggingOutputStream;
import pl.gov.lanvera.agent.service.ApplicationProvider;
import pl.gov.lanvera.agent.service.CertificateGenerationService;
import pl.gov.lanvera.agent.service.DeamonAgentService;
import pl.gov.lanvera.agent.service.Downloader;
import pl.gov.lanvera.agent.service.Installator;
import pl.gov.lanvera.agent.service.MonitorScheduler;
import pl.gov.lanvera.agent.service.MonitorService;
import pl.gov.lanvera.agent.service.ProcessService;
import pl.gov.lanvera.agent.service.ResourceDownloader;
import pl.gov.lanvera.agent.service.ResourceProvider;
import pl.gov.lanvera.agent.service.RunService;
import pl.gov.lanvera.agent.service.ServiceManager;
import pl.gov.lanvera.agent.service.SslConfigurator;
import pl.gov.lanvera.agent.service.SystemCommandService;
import pl.gov.lanvera.agent.verify.VerificationService;
import pl.gov.lanvera.wss.podpisy.xades.SignatureVerifier;
import pl.gov.lanvera.wss.signature.verification.WssXmlParser;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

/**
 * Agent monitorujący działanie aplikacji
 *
 */
public class AgentService {

    /**
     * Static fields initialize top to bottom, so this constructor runs while logger and
     * argumentParser are still null and must not use them. Any exception it throws, such as one
     * from createSignatureVerifier, surfaces as an ExceptionInInitializerError when the class
     * loads.
     */
    private static AgentService instance = new AgentService();

    // set by the constructor of the instance above; must have no initializer of its own
    private static InstallatorConfig installatorConfig;
    private static Logger logger = LoggerFactory.getLogger(AgentService.class);

    public static ArgumentParser argumentParser = new ArgumentParser(new ArgumentConfiguration().configureOptionParser());

    /**
     * These three are the only collaborators kept after construction; every other service lives
     * only inside their object graphs.
     */
    public MonitorScheduler monitorScheduler;
    public Installator installator;
    public SslConfigurator sslConfigurator;

    private CertificateGenerationService certificateGenerationService;

    /**
     * installatorConfig has to be assigned first, because createSignatureVerifier and most
     * services below read it. One SystemCommandService, one VerificationService and one
     * ProcessService are passed to several services, so those services share a single instance of
     * each.
     */
    public AgentService() {
        installatorConfig = InstallatorConfig.getINSTANCE();
        certificateGenerationService = CertificateGenerationService.getInstance();

        SystemCommandService systemCommandService = new SystemCommandService();
        VerificationService verificationService = new VerificationService(createSignatureVerifier());
        ProcessService processService = new ProcessService(systemCommandService);
        ConfigurationParser configurationParser = new ConfigurationParser(verificationService, new WssXmlParser());
        Downloader downloader = new Downloader(installatorConfig);
        ResourceProvider resourceProvider = new ResourceDownloader(downloader, configurationParser, verificationService);
        DeamonAgentService deamonAgentService = new DeamonAgentService(installatorConfig);
        ServiceManager serviceManager = new ServiceManager(installatorConfig, systemCommandService, processService, deamonAgentService);
        ApplicationProvider applicationProvider = new ApplicationProvider(resourceProvider, verificationService);
        RunService runService = new RunService();
        MonitorService monitorService = new MonitorService(installatorConfig, applicationProvider, processService, runService);

        this.sslConfigurator = new SslConfigurator(installatorConfig, certificateGenerationService, systemCommandService);
        this.installator = new Installator(installatorConfig, applicationProvider, serviceManager, systemCommandService);
        this.monitorScheduler = new MonitorScheduler(installatorConfig, monitorService);
    }

    /**
     * Startup preparation runs before anything is logged, so logger properties and the
     * System.out/System.err redirection are already in place. An empty or unparsable argument list
     * logs an error, prints help and returns without calling start.
     */
    public static void main(String[] args) {
        startupPreparation();
        logSystemInformation(args);

        if (emptyArguments(args)) {
            logger.error(new Eid("20170105:193042").makeLogMessage("Nie podano argumentów programu"));
            argumentParser.printHelp();
            return;
        }

        ArgumentDTO argumentDTO;
        try {
            argumentDTO = argumentParser.parseArguments(args);
        } catch (OptionException ex) {
            logger.error(new Eid("20170105:193016").makeLogMessage("Podano nieprawidłowe argumenty"), ex);
            argumentParser.printHelp();
            return;
        }

        // main does not use the boolean that start returns.
        instance.start(argumentDTO);
    }

    private static boolean emptyArguments(String[] args) {
        return args == null || args.length == 0;
    }

    /**
     * The args array is ignored; this static entry only delegates to the instance's stop.
     */
    public static void stop(String[] args) {
        instance.stop();
    }

    /**
     * Checks run in a fixed order and the first match returns, so for example -h -i only prints
     * help, and -i never reaches the update check. It returns true only when the run gets past
     * help, install and auto-update; false means one of those took over.
     */
    public boolean start(ArgumentDTO argumentDTO) {
        if (argumentDTO.isHelp()) {
            argumentParser.printHelp();
            return false;
        }

        if (argumentDTO.isInstall()) {
            installator.install();
            // SSL preparation runs only in the install branch, after install has returned.
            sslConfigurator.prepareSSLConfiguration();
            return false;
        }

        // With -su the version check is skipped entirely; otherwise a true result from
        // checkVersionAndRunAutoUpdate ends this run before monitoring can be scheduled.
        if (!argumentDTO.isSkipUpdate() && installator.checkVersionAndRunAutoUpdate()) {
            return false;
        }

        if (argumentDTO.isScheduleMonitor()) {
            monitorScheduler.schedule();
        }

        // The hook is registered even when monitoring was not scheduled, so cancel is called at
        // JVM shutdown either way.
        getRuntime().addShutdownHook(new Thread(() -> monitorScheduler.cancel()));
        return true;
    }

    /**
     * The shutdown hook stays registered, so cancel can run again at JVM exit after this call.
     */
    protected void stop() {
        logger.info(new Eid("20170517:124048").makeLogMessage("Zainicjowano zamknięcie usługi..."));
        monitorScheduler.cancel();
    }

    /**
     * Taken through an overridable method, so a subclass can supply the Runtime that receives the
     * shutdown hook.
     */
    protected Runtime getRuntime() {
        return Runtime.getRuntime();
    }

    /**
     * A failure to set the system look and feel aborts startup with an EidRuntimeException, before
     * logging has been configured.
     */
    private static void startupPreparation() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | UnsupportedLookAndFeelException | IllegalAccessException ex) {
            throw new EidRuntimeException("20161218:140541", "Błąd podczas ustawiania konfiguracji okna: " + ex.getMessage(), ex);
        }

        // Logger properties are set before System.out and System.err are redirected into the
        // logger.
        LoggerProperties.setLoggerProperties();
        LoggingOutputStream.redirectSysOutAndSysErr(logger);
    }

    /**
     * Metoda tworzy weryfikator podpisów na podstawie magazynów certyfikatów z konfiguracji.
     *
     * @return Service do weryfikacji podpisów.
     */
    private SignatureVerifier createSignatureVerifier() {
        // The checked key-store and certificate exceptions are wrapped in an EidRuntimeException.
        // This runs from the constructor during class initialization, so a failure here stops the
        // agent from starting.
        try {
            return new SignatureVerifier(installatorConfig.getTrustStore(), installatorConfig.getCertStore(), true);
        } catch (IOException | CertificateException | InvalidAlgorithmParameterException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException ex) {
            throw new EidRuntimeException(new Eid("20160510:103632"), ex);
        }
    }

    /**
     * Reads the static installatorConfig, which holds a value only because instance was
     * constructed during class initialization. The last line logs the raw arguments joined by
     * spaces.
     */
    private static void logSystemInformation(String[] args) {
        logger.info(new Eid("20170120:090426").makeLogMessage("Instalator version: %s", installatorConfig.getVersion()));
        logger.debug(new Eid("20170120:091822").makeLogMessage("Instalator config URL: %s", installatorConfig.getInstallatorConfigUrl()));
        logger.debug(new Eid("20170120:091900").makeLogMessage("WebSocketApp config URL: %s", installatorConfig.getApplicationConfigUrl()));
        logger.info(new Eid("20160325:091849").makeLogMessage("OS version: %s", installatorConfig.getOsName()));
        logger.info(new Eid("20161207:114801").makeLogMessage("User: %s", installatorConfig.getUserName()));
        logger.info(new Eid("20161207:114805").makeLogMessage("Is admin: %s", installatorConfig.isAdmin()));
        logger.info(new Eid("20160325:092905").makeLogMessage("Java home: %s", installatorConfig.getJavaLocation()));
        logger.info(new Eid("20160325:092910").makeLogMessage("Install path: %s", installatorConfig.getInstallationDirectoryPath()));
        logger.info(new Eid("20160325:092915").makeLogMessage("Java temp: %s", installatorConfig.getJavaTemp()));
        logger.info(new Eid("20160708:124048").makeLogMessage("Execution params: %s", argumentParser.getSelectedOpts(args)));
    }

}
