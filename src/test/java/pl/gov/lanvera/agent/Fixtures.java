package pl.gov.lanvera.agent;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.gov.lanvera.agent.domain.ConfigurationParser;
import pl.gov.lanvera.agent.service.Downloader;
import pl.gov.lanvera.agent.service.ResourceDownloader;
import pl.gov.lanvera.agent.verify.VerificationService;
import pl.gov.lanvera.stubs.DistributionServer;
import pl.gov.lanvera.stubs.StubSigner;
import pl.gov.lanvera.wss.podpisy.xades.SignatureVerifier;
import pl.gov.lanvera.wss.signature.verification.WssXmlParser;

/**
 * What the tests share: the installation directory, the stand-ins of stubs/ and certificates.
 */
public final class Fixtures {

    /**
     * The config is a singleton, so a pid, session or health-check URL set by one test stays
     * visible to tests that run later.
     */
    public static final InstallatorConfig CONFIG = InstallatorConfig.getINSTANCE();
    /**
     * File names are appended to this path with no separator, so the path must end with one.
     */
    public static final String INSTALL_DIR = CONFIG.getInstallationDirectoryPath();
    /** The port of the test location_config.properties. */
    public static final int DISTRIBUTION_PORT = 18180;

    public static StubSigner signer() throws Exception {
        // The resource is read from the test classpath, and try-with-resources closes it once the
        // signer has been built.
        try (InputStream store = Fixtures.class.getResourceAsStream("/signer.p12")) {
            return StubSigner.fromPkcs12(store);
        }
    }

    /** A signer whose certificate the agent's truststore does not hold. */
    public static StubSigner otherSigner() throws Exception {
        // Valid from one day ago to one day ahead, so the certificate is current and differs from
        // the trusted signer only by not being trusted.
        PrivateKeyEntry entry = selfSigned("CN=other signer", -1, 1);
        return new StubSigner(entry.getPrivateKey(), (X509Certificate) entry.getCertificate());
    }

    /** A key with a self-signed certificate, valid from and to the given days from now. */
    public static PrivateKeyEntry selfSigned(String dn, int fromDays, int toDays) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The serial is the current time in milliseconds, so two certificates made in the same
        // millisecond share a serial.
        long now = System.currentTimeMillis();
        // One day is 86,400,000 ms, and 24L keeps the product long; for fromDays -1 the start date
        // is now minus 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // The same name serves as issuer and subject, which makes the certificate self-signed.
        X500Principal name = new X500Principal(dn);
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now + fromDays * day),
                        new Date(now + toDays * day), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // The chain holds only the self-signed certificate.
        return new PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate});
    }

    /** The distribution stand-in serving coi-agent.jar and coi-websocket-app.jar of the folder. */
    public static DistributionServer distribution(int port, Path folder, StubSigner signer) throws IOException {
        // The server is started before it is returned; the jars are served from the given folder,
        // signed with the given signer.
        DistributionServer server = new DistributionServer(port, signer,
                folder.resolve("coi-agent.jar").toFile(), folder.resolve("coi-websocket-app.jar").toFile());
        server.start();
        return server;
    }

    /**
     * ServiceManager starts "&lt;installdir&gt;/coiagent.exe" with its quotes, which Linux reads
     * as a path relative to the working directory: the procrun stand-in is laid there.
     */
    public static void layProcrun() throws IOException {
        // The x86 flag picks coiagentx86.exe; the path keeps its quote characters, so its parent,
        // starting with a quote, is made under the working directory.
        Path quoted = Paths.get("\"" + INSTALL_DIR + (CONFIG.isX86() ? "coiagentx86.exe" : "coiagent.exe") + "\"");
        Files.createDirectories(quoted.getParent());
        // Needs the windows.stubs system property; without it Paths.get gets a null first part and
        // throws NullPointerException.
        Files.copy(Paths.get(System.getProperty("windows.stubs"), "procrun"), quoted, REPLACE_EXISTING);
        quoted.toFile().setExecutable(true);
    }

    public static VerificationService verificationService() throws Exception {
        return new VerificationService(new SignatureVerifier(CONFIG.getTrustStore(), CONFIG.getCertStore(), true));
    }

    public static ResourceDownloader resourceDownloader() throws Exception {
        // One verification service serves both the configuration parser and the downloader.
        VerificationService verificationService = verificationService();
        return new ResourceDownloader(new Downloader(CONFIG),
                new ConfigurationParser(verificationService, new WssXmlParser()), verificationService);
    }
}
