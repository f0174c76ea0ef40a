/*
 * Installs the application as a service and can relaunch a newer installer. install gets a jar
 * from the provider, using the configured URL and installation directory, and hands it to the
 * service manager. checkVersionAndRunAutoUpdate asks the provider for a newer installer and, if
 * one was downloaded, starts it in a separate detached process.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.wavesoftware.eid.exceptions.Eid;

/**
 * Installer application.
 *
 */
public class Installator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Installator.class);

    private final InstallatorConfig installatorConfig;
    private final ApplicationProvider applicationProvider;
    private final ServiceManager serviceManager;
    private final SystemCommandService systemCommandService;

    public Installator(InstallatorConfig installatorConfig, ApplicationProvider applicationProvider,
        ServiceManager serviceManager, SystemCommandService systemCommandService) {
        this.installatorConfig = installatorConfig;
        this.applicationProvider = applicationProvider;
        this.serviceManager = serviceManager;
        this.systemCommandService = systemCommandService;
    }

    /**
     * Run installator: obtain the verified application jar and install and run it as a service.
     */
    public void install() {
        File installerFile = applicationProvider.getVerifiedJarFile(installatorConfig.getInstallatorConfigUrl(),
            installatorConfig.getInstallationDirectoryPath());
        serviceManager.installAndRun(installerFile);
    }

    public boolean checkVersionAndRunAutoUpdate() {
        File installerFile = applicationProvider.downloadNewVersionToTemp(installatorConfig);
        if (installerFile != null) {
            LOGGER.debug(new Eid("20170323:091822")
                .makeLogMessage("Wymagana aktualizacja instalatora. Rozpoczynam proces aktualizacji..."));
            ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", installerFile.getAbsolutePath(), "-i");
            systemCommandService.executeDetached(processBuilder);
            return true;
        } else {
            LOGGER.debug(new Eid("20170323:093215").makeLogMessage("Instalator jest aktualny"));
            return false;
        }
    }
}
