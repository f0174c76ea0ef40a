/*
 * Decides whether the agent's application archive must be downloaded. Both public entry points
 * fetch the configuration through ResourceProvider and set the health-check URL from its HTTPS
 * port. They then write wss_configuration.xml from a second configuration fetched from the
 * application config URL. Next they look for a file named after the last segment of the
 * application URL, and if it exists and VerificationService accepts its signature, no download
 * happens. createWssHealthCheckUrlFromFile reads that same XML back when no configuration is
 * fetched.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.gov.lanvera.agent.domain.ApplicationParams;
import pl.gov.lanvera.agent.domain.Configuration;
import pl.gov.lanvera.agent.verify.VerificationService;
import pl.wavesoftware.eid.exceptions.Eid;

public class ApplicationProvider {

  private static final String WSS_CONFIGURATION_XML = "wss_configuration.xml";
  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationProvider.class);

  private final ResourceProvider resourceProvider;
  private final VerificationService verificationService;

  public ApplicationProvider(ResourceProvider resourceProvider,
      VerificationService verificationService) {
    this.resourceProvider = resourceProvider;
    this.verificationService = verificationService;
  }

  /**
   * Returns the existing file when its signature verifies, and otherwise whatever getApplication
   * downloads into installationPath. The signature comes from the application URL and is checked
   * against the directory path as passed.
   */
  public File getVerifiedJarFile(String configUrl, String installationPath) {
    Configuration config = resourceProvider.getConfiguration(configUrl);

    createWssHealthCheckUrl(config.getApplicationParams());
    // wss_configuration.xml is written before the archive check, so it is refreshed even when no
    // download follows.
    createWssConfigurationFile();
    File installatorFile = getNewInstallatorFile(config, installationPath);
    if (installatorFile.exists()) {
      String signature = resourceProvider.getApplicationSignature(config.getApplicationUrl());
      if (verificationService.verifySignedFile(signature, installationPath)) {
        return installatorFile;
      } else {
        LOGGER.warn(new Eid("20170202:155917")
            .makeLogMessage("Podpis pod istniejącą aplikacją '%s' się nie zgadza",
                installatorFile.getAbsolutePath()));
      }
    }

    return resourceProvider.getApplication(config.getApplicationUrl(), installationPath);
  }

  /**
   * Unlike getVerifiedJarFile, a verified existing file yields null, meaning nothing new was
   * fetched; otherwise the archive goes to the temporary installation path, not the install
   * directory.
   */
  public File downloadNewVersionToTemp(InstallatorConfig installatorConfig) {
    Configuration config = resourceProvider.getConfiguration(installatorConfig.getInstallatorConfigUrl());

    createWssHealthCheckUrl(config.getApplicationParams());
    createWssConfigurationFile();
    String installDir = installatorConfig.getInstallationDirectoryPath();
    File installatorFile = getNewInstallatorFile(config, installDir);
    if (installatorFile.exists()) {
      String signature = resourceProvider.getApplicationSignature(config.getApplicationUrl());
      if (verificationService.verifySignedFile(signature, installDir)) {
        LOGGER.debug(new Eid("20170323:095432")
            .makeLogMessage("Podpis pod obecnym instalatorem zgodny."));
        return null;
      } else {
        LOGGER.warn(new Eid("20170207:101947")
            .makeLogMessage("Podpis pod istniejącą aplikacją '%s' się nie zgadza",
                installatorFile.getAbsolutePath()));
      }
    }
    return resourceProvider.getApplication(config.getApplicationUrl(), installatorConfig.getTmpInstallationPath());
  }

  /**
   * Takes the name after the last separator of the URL, so a URL ending in /app/agent.jar gives
   * installationPath/agent.jar.
   */
  private static File getNewInstallatorFile(Configuration config, String installationPath) {
    String newApplicationFilename = FilenameUtils.getName(config.getApplicationUrl());
    return Paths.get(installationPath, newApplicationFilename).toFile();
  }

  /**
   * For a start that has fetched no configuration yet (-su with the application already
   * running): the health-check URL from the port in wss_configuration.xml. A file that cannot be
   * read is only logged, and the URL stays unset.
   */
  public void createWssHealthCheckUrlFromFile() {
    // Reads from the same location that createWssConfigurationFile writes to, so it sees the
    // parameters from the last successful write.
    File file = Paths.get(InstallatorConfig.getINSTANCE().getInstallationDirectoryPath(), WSS_CONFIGURATION_XML).toFile();
    try {
      createWssHealthCheckUrl((ApplicationParams) JAXBContext.newInstance(ApplicationParams.class)
          .createUnmarshaller().unmarshal(file));
    } catch (JAXBException e) {
      LOGGER.warn(new Eid("20170912:081514")
          .makeLogMessage("Odczyt pliku konfiguracyjnego WSS '%s' nie powiodl sie", file.getAbsolutePath()), e);
    }
  }

  /**
   * Only the HTTPS port feeds the health-check URL. Null parameters leave it unchanged, while a
   * null port is passed on as it is.
   */
  private void createWssHealthCheckUrl(ApplicationParams applicationParams) {
    if (applicationParams != null) {
      InstallatorConfig.getINSTANCE().createHealthCheckUrl(applicationParams.getHttpsPort());
    }
  }
  
  private void createWssConfigurationFile() {
    InstallatorConfig instance = InstallatorConfig.getINSTANCE();
    // This is a separate fetch from the application config URL, not the installer configuration
    // used by the public methods; a null result or missing parameters means no file is written.
    Configuration configuration = resourceProvider.getConfiguration(instance.getApplicationConfigUrl());
    if(configuration != null) {
      ApplicationParams applicationParams = configuration.getApplicationParams();
      if(applicationParams != null) {
        File file = Paths.get(instance.getInstallationDirectoryPath(), WSS_CONFIGURATION_XML).toFile();

        createXmlFile(applicationParams, file);
      }
    }
  }

  private void createXmlFile(ApplicationParams applicationParams, File file) {
    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(ApplicationParams.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      // Indented output keeps the written file readable; a marshalling failure is only logged.
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

      jaxbMarshaller.marshal(applicationParams, file);
    } catch (JAXBException e) {
      LOGGER.error(new Eid("20170912:080947")
          .makeLogMessage("Utworzenie pliku konfiguracyjnego do WSS nie powiodlo sie"), e);
    }
  }
}
