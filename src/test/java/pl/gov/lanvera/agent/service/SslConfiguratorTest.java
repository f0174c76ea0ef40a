/*
 * Exercises SslConfigurator with a mocked CertificateGenerationService, so each test chooses which
 * SSL certificate, chain and CA the configurator sees. A real SystemCommandService is passed in.
 * Certificates come from Fixtures.selfSigned, whose validity is given as day offsets from now.
 * Each case checks one outcome: whether the SSL certificate is regenerated, whether a local
 * keystore load failure is absorbed, whether the CA is written to ca.crt, and which entries are
 * copied between keystores.
 */
package pl.gov.lanvera.agent.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static pl.gov.lanvera.agent.Fixtures.INSTALL_DIR;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.gov.lanvera.agent.Fixtures;

class SslConfiguratorTest {

    /**
     * The stubs below are keyed on this exact string, so they answer only if the configurator asks
     * for this path.
     */
    private final String keyStore = INSTALL_DIR + "truststore.jks";
    private final CertificateGenerationService certificates = mock(CertificateGenerationService.class);
    private final SslConfigurator configurator =
            new SslConfigurator(Fixtures.CONFIG, certificates, new SystemCommandService());
    private X509Certificate ca;

    /**
     * For example, -1 and 10 give a certificate valid from yesterday until ten days ahead, and -10
     * and -1 give one that has already expired.
     */
    private static X509Certificate certificate(String dn, int fromDays, int toDays) throws Exception {
        return (X509Certificate) Fixtures.selfSigned(dn, fromDays, toDays).getCertificate();
    }

    @BeforeEach
    void keyStoreFile() throws Exception {
        Files.createDirectories(Paths.get(INSTALL_DIR));
        // An existing file is kept, so only the first test creates it.
        if (Files.notExists(Paths.get(keyStore))) {
            Files.createFile(Paths.get(keyStore));
        }
        // A fresh CA is made for each test, valid now and named with the CA DN.
        ca = certificate(CertificateGenerationService.getCADN(), -1, 10);
    }

    @Test
    void anExpiredOrWronglyNamedCertificateOrOneWithoutItsCaIsMadeAnew() throws Exception {
        when(certificates.getCaCertificate()).thenReturn(ca);

        // The first certificate has the right DN but has expired; the second is in date but has
        // another DN. Each pass makes one call to ensureSSL.
        for (X509Certificate invalid : List.of(certificate(CertificateGenerationService.getSSLDN(), -10, -1),
                certificate("CN=somewhere", -1, 10))) {
            when(certificates.getSslCertificateFromKeystore(keyStore)).thenReturn(invalid);
            configurator.ensureSSL(false);
        }
        // This certificate has the right DN and is in date, but its chain holds only itself, with
        // no CA.
        X509Certificate withoutCa = certificate(CertificateGenerationService.getSSLDN(), -1, 10);
        when(certificates.getSslCertificateFromKeystore(keyStore)).thenReturn(withoutCa);
        when(certificates.getSslCertificateChainFromKeystore(keyStore)).thenReturn(List.of(withoutCa));
        configurator.ensureSSL(false);

        // The mock is not reset between the three calls, so the count adds up: one regeneration
        // for each rejected certificate.
        verify(certificates, times(3)).generateSSLCertificate(keyStore);
    }

    @Test
    void aLocalKeystoreThatCannotBeLoadedGetsNoTrustedCertificates() throws Exception {
        X509Certificate ssl = certificate(CertificateGenerationService.getSSLDN(), -1, 10);
        when(certificates.getSslCertificateFromKeystore(keyStore)).thenReturn(ssl);
        when(certificates.getSslCertificateChainFromKeystore(keyStore)).thenReturn(List.of(ssl, ca));
        // Only the local keystore load fails; the certificate and chain themselves are valid.
        when(certificates.getLocalKeystore(keyStore)).thenThrow(new IOException("unreadable"));

        // The IOException is absorbed, not thrown.
        assertDoesNotThrow(configurator::prepareSSLConfiguration);

        // Because the load failed, nothing is saved to disk.
        verify(certificates, never()).saveKeyStoreToDisk(any(), any());
    }

    @Test
    void aValidCertificateIsKeptAndItsOwnCaWrittenOut() throws Exception {
        X509Certificate ssl = certificate(CertificateGenerationService.getSSLDN(), -1, 10);
        when(certificates.getSslCertificateFromKeystore(keyStore)).thenReturn(ssl);
        when(certificates.getSslCertificateChainFromKeystore(keyStore)).thenReturn(List.of(ssl, ca));

        configurator.ensureSSL(false);

        // A DN match, valid dates and the CA present in the chain are enough to keep the
        // certificate.
        verify(certificates, never()).generateSSLCertificate(any());
        try (FileInputStream written = new FileInputStream(INSTALL_DIR + "ca.crt")) {
            // X509Certificate equality compares the encoded form, so this checks that ca.crt holds
            // exactly the CA from the chain.
            assertEquals(ca, CertificateFactory.getInstance("X.509").generateCertificate(written));
        }
    }

    @Test
    void copyPublicEntriesCopiesEachCertificateButNoKey() throws Exception {
        PrivateKeyEntry key = Fixtures.selfSigned("CN=key", -1, 1);
        KeyStore source = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store.
        source.load(null, null);
        source.setEntry("key", key, new KeyStore.PasswordProtection("secret".toCharArray()));
        source.setCertificateEntry("trusted", ca);
        KeyStore destination = KeyStore.getInstance("JKS");
        destination.load(null, null);

        // The source holds one private key entry and one trusted certificate, and both are
        // counted.
        assertEquals(2, configurator.copyPublicEntries(source, destination));

        // The key alias comes out as a certificate entry, so only the certificate of the private
        // key entry is copied, not the key.
        assertTrue(destination.isCertificateEntry("key") && destination.isCertificateEntry("trusted"));
        assertEquals(key.getCertificate(), destination.getCertificate("key"));
    }
}
