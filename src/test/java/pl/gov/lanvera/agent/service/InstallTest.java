package pl.gov.lanvera.agent.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.gov.lanvera.agent.Fixtures.CONFIG;
import static pl.gov.lanvera.agent.Fixtures.INSTALL_DIR;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.gov.lanvera.agent.AgentService;
import pl.gov.lanvera.agent.Fixtures;
import pl.gov.lanvera.agent.args.ArgumentDTO;
import pl.gov.lanvera.stubs.DistributionServer;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

/**
 * Install and auto-update against the distribution stand-in, among the Windows stand-ins.
 */
class InstallTest {

    /**
     * Known contents let the tests compare installed files byte for byte.
     */
    private static final byte[] AGENT = "agent jar 1".getBytes();
    private static final byte[] APPLICATION = "application jar 1".getBytes();

    /**
     * Static, so one folder and one server serve every test in the class; tests that change served
     * files restore them.
     */
    @TempDir
    static Path served;
    private static DistributionServer distribution;

    private final AgentService agent = new AgentService();

    @BeforeAll
    static void serve() throws Exception {
        Files.write(served.resolve("coi-agent.jar"), AGENT);
        Files.write(served.resolve("coi-websocket-app.jar"), APPLICATION);
        // The fixed port matches the test location_config.properties, so the agent's configured
        // URLs reach this server.
        distribution = Fixtures.distribution(Fixtures.DISTRIBUTION_PORT, served, Fixtures.signer());
        Fixtures.layProcrun();
    }

    @AfterAll
    static void stopServing() {
        distribution.stop();
    }

    private static Path installed(String name) {
        return Paths.get(INSTALL_DIR, name);
    }

    @Test
    void installVerifiesTheInstallerInstallsTheServiceAndPreparesSsl() throws Exception {
        // Deleting the installed jar forces install to download it again.
        Files.deleteIfExists(installed("coi-agent.jar"));

        assertFalse(agent.start(ArgumentDTO.builder().install(true).build()));

        assertArrayEquals(AGENT, Files.readAllBytes(installed("coi-agent.jar")));
        assertTrue(Files.readString(installed("wss_configuration.xml")).contains("<httpsPort>8449</httpsPort>"));
        assertTrue(Files.exists(installed("log4j.properties")) && Files.exists(installed("log4j_ws.properties")));
        List<String> service = Files.readAllLines(Paths.get(System.getenv("COI_SERVICES"), "COIWebsocketApp"));
        assertEquals("RUNNING", service.get(0));
        // The service runs AgentService.main with -m when it starts and AgentService.stop when it
        // stops.
        assertTrue(service.get(2).contains("--Classpath=" + INSTALL_DIR + "coi-agent.jar"
                + " --StartClass=pl.gov.lanvera.agent.AgentService --StartMethod=main ++StartParams=-m"
                + " --StopClass=pl.gov.lanvera.agent.AgentService --StopMethod=stop"), service.get(2));

        String keyStore = installed("truststore.jks").toString();
        CertificateGenerationService certificates = CertificateGenerationService.getInstance();
        // The first certificate is the SSL certificate and the second is the CA; verify below
        // throws unless the CA signed the first.
        List<X509Certificate> chain = certificates.getSslCertificateChainFromKeystore(keyStore);
        assertEquals(new X500Principal(CertificateGenerationService.getSSLDN()), chain.get(0).getSubjectX500Principal());
        assertEquals(new X500Principal(CertificateGenerationService.getCADN()), chain.get(1).getSubjectX500Principal());
        chain.get(0).verify(chain.get(1).getPublicKey());
        // The keystore also holds the signer entry.
        assertTrue(certificates.getLocalKeystore(keyStore).containsAlias("signer"));
        // The exported ca.crt must equal the CA in the chain.
        try (FileInputStream ca = new FileInputStream(installed("ca.crt").toFile())) {
            assertEquals(chain.get(1), CertificateFactory.getInstance("X.509").generateCertificate(ca));
        }

        // a second install reuses the installed jar and keeps the valid keystore
        installed("coi-agent.jar").toFile().setLastModified(1000);
        // The result is not checked; only the side effects are compared.
        agent.start(ArgumentDTO.builder().install(true).build());
        // An unchanged timestamp of 1000 ms shows the jar was not written again.
        assertEquals(1000, installed("coi-agent.jar").toFile().lastModified());
        assertEquals(chain, certificates.getSslCertificateChainFromKeystore(keyStore));
    }

    @Test
    void autoUpdateStartsAChangedInstallerFromTmp() throws Exception {
        // installed("") resolves to the installation directory itself.
        Files.createDirectories(installed(""));
        Files.write(installed("coi-agent.jar"), AGENT);
        // Installed and served jars are identical, so no update starts.
        assertFalse(agent.installator.checkVersionAndRunAutoUpdate());

        byte[] changed = "agent jar 2".getBytes();
        Files.write(served.resolve("coi-agent.jar"), changed);
        try {
            assertTrue(agent.installator.checkVersionAndRunAutoUpdate());
        } finally {
            // Served bytes are restored in finally, so other tests still get AGENT.
            Files.write(served.resolve("coi-agent.jar"), AGENT);
        }
        // The changed installer is staged in the tmp installation path while the installed jar
        // stays as it was.
        assertArrayEquals(changed, Files.readAllBytes(Paths.get(CONFIG.getTmpInstallationPath(), "coi-agent.jar")));
        assertArrayEquals(AGENT, Files.readAllBytes(installed("coi-agent.jar")));
    }

    @Test
    void anUnverifiedInstalledJarIsFetchedAgain() throws Exception {
        ApplicationProvider applications = new ApplicationProvider(Fixtures.resourceDownloader(), Fixtures.verificationService());
        Files.createDirectories(installed(""));
        // These bytes fail verification, so the provider must download the application again.
        Files.write(installed("coi-websocket-app.jar"), "changed".getBytes());

        File jar = applications.getVerifiedJarFile(CONFIG.getApplicationConfigUrl(), INSTALL_DIR);

        assertArrayEquals(APPLICATION, Files.readAllBytes(jar.toPath()));
        // The fresh download replaces the file at the installed path and that path is returned.
        assertEquals(installed("coi-websocket-app.jar").toFile(), jar);
    }

    @Test
    void aDownloadSignedByAnotherKeyIsRefused() throws Exception {
        // A second server with an untrusted signer; the download goes to its baseUrl.
        DistributionServer other = Fixtures.distribution(0, served, Fixtures.otherSigner());
        try {
            Path folder = Files.createTempDirectory(served, "download");
            EidRuntimeException refused = assertThrows(EidRuntimeException.class, () -> Fixtures.resourceDownloader()
                    .getApplication(other.baseUrl() + "coi-websocket-app.jar", folder.toString()));
            // The fixed id for a download whose signature fails verification.
            assertEquals("20170203:163721", refused.getEid().getId());
        } finally {
            other.stop();
        }
    }
}
