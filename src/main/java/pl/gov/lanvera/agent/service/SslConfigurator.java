/*
 * Keeps the agent's SSL setup consistent: a certificate in the keystore under the installation
 * directory, and its CA in the Windows root store and in PEM files. prepareSSLConfiguration calls
 * ensureSSL without enforcement, which loads the keystore certificate and chain through
 * CertificateGenerationService, regenerates them when checks fail, and installs whichever CA
 * matches the result. It then calls deployTrustCerts, which copies every certificate of the
 * configured trust store into that keystore and saves it. Store lookups and certutil calls run
 * only on Windows, so elsewhere no system CA is ever found and each run writes the CA PEM file
 * again. Checked exceptions are logged rather than thrown.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.wavesoftware.eid.exceptions.Eid;

public class SslConfigurator {
  private static final Logger LOGGER = LoggerFactory.getLogger(SslConfigurator.class);
  private static final String CA_FILE_NAME = "ca.crt";
  //Windows only commands
  private static final String CERTUTIL_CMD = "certutil.exe";
  private static final String CERTUTIL_ADDCERT_PARAM = "-addstore";
  private static final String CERTUTIL_DELCERT_PARAM = "-delstore";
  /**
   * Names the machine's trusted root store for certutil.
   */
  private static final String CERTUTIL_CERTSTORE_NAME = "root";
  private static final int DEFAULT_TIMEOUT_IN_SECONDS = 30;

  private final InstallatorConfig installatorConfig;
  private final CertificateGenerationService certificateGenerationService;
  private final SystemCommandService systemService;
  /**
   * Fixed in the constructor from the installation directory and keystore resource name; the
   * regeneration step in ensureSSL builds the same path again.
   */
  private final String keyStoreLocation;

  public SslConfigurator(
      InstallatorConfig installatorConfig,
      CertificateGenerationService certificateGenerationService,
      SystemCommandService systemService) {
    this.installatorConfig = installatorConfig;
    this.certificateGenerationService = certificateGenerationService;
    this.systemService = systemService;
    this.keyStoreLocation = Paths.get(
        installatorConfig.getInstallationDirectoryPath(),
        installatorConfig.getKeyStoreResourceName()).toString();

  }

  public void prepareSSLConfiguration() {
    LOGGER.info(new Eid("20160728:043918")
        .makeLogMessage("Generating SSL configuration..."));
    // Runs first so the keystore exists before deployTrustCerts loads it and adds trust entries.
    ensureSSL(false);
    deployTrustCerts();
  }

  /**
   * With enforce=true every check is skipped: the certificate is regenerated and the service's CA
   * is installed. Otherwise a missing or unreadable keystore, or an invalid certificate or one
   * whose chain lacks the CA, also triggers regeneration. A valid certificate whose CA is absent
   * from the system store, or fails verification, only reinstalls the CA taken from the keystore
   * chain.
   */
  public void ensureSSL(boolean enforce) {
    // validPrivateKey ends true only for an unexpired certificate with the expected subject whose
    // chain holds the CA. validCa ends true only when, in addition, the system CA verifies that
    // certificate.
    boolean validPrivateKey = false;
    boolean validCa = false;
    //Getting CA cert from system trusted certs
    X509Certificate caFromSystem = null;
    X509Certificate caFromKeystore = null;
    if (!enforce) {
      LOGGER.debug(new Eid("20170221:024408")
          .makeLogMessage("Sprawdzam konfigurację SSL aplikacji..."));
      // An absent keystore file leaves both flags false, so the certificate is regenerated and the
      // generated CA installed.
      File keyStoreFile = new File(this.keyStoreLocation);
      if (keyStoreFile.exists()) {
        try {
          X509Certificate sslCertificate = certificateGenerationService
              .getSslCertificateFromKeystore(keyStoreLocation);
          //check validity
          validPrivateKey = checkSSLCert(sslCertificate);
          //getting CA cert from keystore
          if (validPrivateKey) {
            // The chain must contain a certificate whose subject equals the CA DN. If it does not,
            // the certificate is generated again below, with a new CA.
            caFromKeystore =
                certificateGenerationService.getSslCertificateChainFromKeystore(
                    keyStoreLocation).stream()
                    .filter(certificate -> new X500Principal(CertificateGenerationService.getCADN())
                        .equals(certificate.getSubjectX500Principal()))
                    .findFirst().orElse(null);
            validPrivateKey = caFromKeystore != null;
          }
          // Looked up even for an invalid certificate, but only used when validPrivateKey is true;
          // the result is null off Windows or when the lookup fails.
          caFromSystem = (X509Certificate) getCaCert(CertificateGenerationService.getCADN());
          if (validPrivateKey && caFromSystem != null) {
            try {
              // Checks the certificate's signature against the system CA's public key; a system CA
              // with a different key than the one that signed the certificate fails here.
              sslCertificate.verify(caFromSystem.getPublicKey());
              //CA is trusted
              validCa = true;
            } catch (CertificateException | InvalidKeyException | NoSuchProviderException
                | SignatureException e) {
              //Remove the untrusted CA from the system store
              deleteCa(CertificateGenerationService.getCACN());
              // validCa stays false, so the CA from the keystore chain is installed below in place
              // of the deleted one.
              LOGGER.warn(new Eid("20170215:062406")
                  .makeLogMessage("CA validation failed..."), e);
            }
          }
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException
            | UnrecoverableEntryException e) {
          // A load failure leaves validPrivateKey false, so the certificate is regenerated below.
          LOGGER.warn(new Eid("20160808:021742")
              .makeLogMessage("Loading SSL keystore failed..."), e);
        }
      }
    }
    if (!validPrivateKey) {
      LOGGER.debug(new Eid("20170222:124431")
          .makeLogMessage("Sprawdzam konfigurację SSL aplikacji..."));
      try {
        // Writes a new keystore at the same location; failures are only logged, and the CA step
        // below still runs.
        certificateGenerationService.generateSSLCertificate(
            Paths.get(installatorConfig.getInstallationDirectoryPath(),
                installatorConfig.getKeyStoreResourceName()).toString());
      } catch (IOException ex) {
        LOGGER.error(new Eid("20160530:121433").makeLogMessage(""), ex);
      } catch (NoSuchAlgorithmException | CertificateException | OperatorCreationException
          | NoSuchProviderException ex) {
        LOGGER.error(new Eid("20160530:121438").makeLogMessage(""), ex);
      }
    }
    if (!validCa) {
      // With a valid certificate but no matching CA in the system store, caFromKeystore is
      // installed. After regeneration, the CA returned by getCaCertificate is installed instead.
      addCaCertToSystem(validPrivateKey ? caFromKeystore
          : certificateGenerationService.getCaCertificate());
    }
  }

  /**
   * Returns true only when the certificate is within its validity period at the current time and
   * its subject equals the SSL DN. X500Principal equality compares distinguished names in
   * canonical form, not as raw strings.
   */
  protected boolean checkSSLCert(X509Certificate sslCertificate) {
    boolean result;
    try {
      sslCertificate.checkValidity();
      result = new X500Principal(CertificateGenerationService.getSSLDN())
          .equals(sslCertificate.getSubjectX500Principal());
    } catch (CertificateNotYetValidException | CertificateExpiredException e) {
      LOGGER.warn(new Eid("20170208:052950")
          .makeLogMessage("SSL certificate not valid"), e);
      result = false;
    }
    return result;
  }


  /**
   * Loads the Windows-ROOT store, which needs load(null, null) before use, and reads the entry
   * whose alias is getCACN(). Returns null on other systems, when no such alias exists, or when
   * loading fails.
   */
  protected Certificate getCaCert(String cn) {
    Certificate entry = null;
    if (installatorConfig.isWindowsOs()) {
      try {
        KeyStore ks = KeyStore.getInstance("Windows-ROOT");
        ks.load(null, null);
        entry = ks.getCertificate(CertificateGenerationService.getCACN());
      } catch (KeyStoreException | IOException | NoSuchAlgorithmException |
          CertificateException e) {
        LOGGER.warn(new Eid("20160808:111122")
            .makeLogMessage("Loading CA from Windows-ROOT failed."), e);
      }
    }
    return entry;
  }

  /**
   * Removes the named certificate from the root store through certutil, waiting up to 30 seconds;
   * does nothing off Windows.
   */
  protected void deleteCa(String cn) {
    if (installatorConfig.isWindowsOs()) {
      systemService.execute(DEFAULT_TIMEOUT_IN_SECONDS, new ProcessBuilder(CERTUTIL_CMD,
          CERTUTIL_DELCERT_PARAM,
          CERTUTIL_CERTSTORE_NAME,
          cn));
    }
  }

  protected void addCaCertToSystem(X509Certificate certificate) {
    // The installation-directory PEM is written on every system and is also the file that certutil
    // imports below.
    String caCertificateLocation =
        Paths.get(installatorConfig.getInstallationDirectoryPath(), CA_FILE_NAME).toString();
    writeCertToSystem(certificate, caCertificateLocation);
    if (installatorConfig.isWindowsOs()) {
      String caCertificateUserHomeLocation =
          Paths.get(installatorConfig.getUserHome(), CA_FILE_NAME).toString();
      // The user-home copy is written only when that path is an existing directory; a failure
      // there is logged and does not stop the import.
      File userHomeFile = new File(installatorConfig.getUserHome());
      try {
        if (userHomeFile.exists() && userHomeFile.isDirectory()) {
          writeCertToSystem(certificate, caCertificateUserHomeLocation);
        }
      } catch (Exception ex) {
        LOGGER.warn(new Eid("20160321:032441").makeLogMessage("Uninstall failed."), ex);
      }
      // -f makes certutil overwrite an existing certificate instead of failing.
      systemService.execute(DEFAULT_TIMEOUT_IN_SECONDS,
          new ProcessBuilder(CERTUTIL_CMD,
              CERTUTIL_ADDCERT_PARAM,
              "-f",
              CERTUTIL_CERTSTORE_NAME,
              caCertificateLocation));
    }
  }

  protected void writeCertToSystem(X509Certificate certificate, String location) {
    // Resources close in reverse order, so the PEM writer flushes before the file writer closes.
    // On IOException the file may be missing or partial, and callers carry on.
    try (FileWriter fileWriter = new FileWriter(location);
         JcaPEMWriter pemWriter = new JcaPEMWriter(fileWriter)
    ) {
      pemWriter.writeObject(certificate);
    } catch (IOException ex) {
      LOGGER.error(new Eid("20160530:045035").makeLogMessage("Storing CA certificate on user " +
          "machines"), ex);
    }
  }

  private void deployTrustCerts() {
    KeyStore localKeyStore = null;
    try {
      // If the keystore cannot be loaded, nothing is copied or saved.
      localKeyStore = certificateGenerationService.getLocalKeystore(keyStoreLocation);
    } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
      LOGGER.error(new Eid("20190108:321345")
              .makeLogMessage("Access to local truststore failed."),
          e);
      return;
    }
    int count = 0;
    try {
      // Entries are copied in memory and only then saved, so the logged count reflects the copies
      // even when saving fails.
      count = copyPublicEntries(installatorConfig.getTrustStore(), localKeyStore);
      certificateGenerationService.saveKeyStoreToDisk(localKeyStore, keyStoreLocation);
    } catch (KeyStoreException |IOException |NoSuchAlgorithmException|CertificateException|
        NoSuchProviderException e) {
      LOGGER.error(new Eid("20190108:124234")
              .makeLogMessage("Access to truststore resource failed."),
          e);
    }
    LOGGER.info(new Eid("20190108:024158")
            .makeLogMessage("Dodano certyfikaty zaufania do lokalnego magazynu certyfikatów " +
                "w liczbie %d", count));
  }

  /**
   * Copies each source alias as a trusted-certificate entry under the same alias; key entries
   * contribute only their first certificate, and an existing trusted entry with that alias is
   * replaced. If the alias already names another kind of entry in destination, setCertificateEntry
   * throws KeyStoreException. That ends the loop and returns the count so far; for example,
   * failing at the third of five aliases returns 2.
   */
  protected int copyPublicEntries(KeyStore source, KeyStore destination) {
    int count = 0;
    try {
      Enumeration<String> aliases = source.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        Certificate cert = source.getCertificate(alias);
        destination.setCertificateEntry(alias, cert);

        count++;
      }
    } catch (KeyStoreException e) {
      LOGGER.error(new Eid("20190108:982345")
              .makeLogMessage("Copying certificate to local truststore failed."),
          e);
    }
    return count;
  }
}
