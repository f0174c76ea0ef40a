/*
 * Builds a small two-level certificate hierarchy for localhost. Each generate call creates a fresh
 * self-signed RSA 2048 root CA, then a fresh RSA 2048 leaf certificate signed with that CA's
 * private key. The leaf key is stored under the alias "ssl", either in a JKS file or in the
 * WINDOWS-MY store. The CA certificate is kept in a field of the singleton, so getCaCertificate
 * returns the root from the latest generation; the CA private key is held only in locals and is
 * not stored. The read helpers reopen the JKS file with the same password, and all crypto uses the
 * BouncyCastle provider that the constructor registers.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

/**
 * Service that handles certificate generation.
 *
 */
public class CertificateGenerationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateGenerationService.class);
    /**
     * Lazily created singleton; volatile so a thread reading it outside the lock in getInstance
     * sees a fully constructed object.
     */
    private static volatile CertificateGenerationService INSTANCE;

    /**
     * A 365-day year with no leap days: 1000*60*60*24*365 = 31,536,000,000 ms. The 10-year periods
     * below are therefore 315,360,000,000 ms and end two or three days short of ten calendar
     * years.
     */
    private static final long MILLIS_PER_YEAR = 1000L * 60 * 60 * 24 * 365;
    //CA has 10 years of validity
    private static final long CA_VALIDITY_PERIOD = 10L * MILLIS_PER_YEAR;
    //ssl certificate has 10 years of validity
    private static final long SSL_VALIDITY_PERIOD = 10L * MILLIS_PER_YEAR;

    /**
     * Signature algorithm used for both the CA self-signature and the leaf signature; it has to
     * fit the RSA keys generated below.
     */
    private static final String SIGNATURA_ALGORITHM = "SHA256WithRSAEncryption";

    /**
     * Used as both subject and issuer of the root, which makes it self-signed; getCACN also parses
     * it.
     */
    private static final String CA_DN = "C=PL, ST=MAZOWIECKIE, L=WARSZAWA, O=COI, OU=LOCAL, CN=ROOT CA";
    /**
     * Subject of the leaf certificate; its CN equals the dNSName that generateSSLCertificate puts
     * in the subject alternative name.
     */
    private static final String SSL_DN = "C=PL, ST=MAZOWIECKIE, L=WARSZAWA, O=COI, OU=LOCAL, CN=localhost";

    /**
     * The single alias under which the leaf key entry is written, in both the JKS file and
     * WINDOWS-MY, and under which both JKS readers look it up.
     */
    private static final String KEYSTORE_ALIAS = "ssl";

    private static final String LOCALHOST = "localhost";

    /**
     * Set as a side effect of generateCA and overwritten by each generation; null until the first
     * one, and shared by every caller of the singleton.
     */
    private X509Certificate caCertificate;
    /**
     * One password protects both the key entry and the JKS file's integrity; the readers depend on
     * it matching what generateSSLCertificate wrote.
     */
    private final char[] keyStorePassword = new char[]{'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};

    private CertificateGenerationService() {
        //this service works only with BC
        if (Security.getProvider("BC") == null) {
            // Added only when missing, so building the singleton never registers BouncyCastle
            // twice; every lookup below that names "BC" depends on it.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Get singleton instance of the {@link CertificateGenerationService}
     *
     * @return singleton instance of the {@link CertificateGenerationService}
     */
    public static CertificateGenerationService getInstance() {
        // Double-checked locking: the first check avoids taking the lock once the instance exists,
        // and the second check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (INSTANCE == null) {
            synchronized (CertificateGenerationService.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CertificateGenerationService();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Creates a fresh RSA 2048 key pair and a self-signed root that is valid from now for
     * CA_VALIDITY_PERIOD, with a random serial of up to 12 bits (0 to 4095). It marks the root as
     * a CA and allows certificate and CRL signing, both as critical extensions. It stores the
     * certificate in caCertificate and returns the key pair so the caller can sign a leaf with the
     * private key.
     */
    private KeyPair generateCA() throws OperatorCreationException, NoSuchAlgorithmException, NoSuchProviderException,
        CertificateException, CertIOException {
        //current time, so we can specify certificate validity
        long currentTime = System.currentTimeMillis();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.genKeyPair();

        //CA is self-signed
        X509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(new X500Principal(CA_DN),
            new BigInteger(12, new SecureRandom()), new Date(currentTime),
            new Date(currentTime + CA_VALIDITY_PERIOD), new X500Principal(CA_DN),
            keyPair.getPublic());

        //CA attributes/extensions
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

        //add CA attributes/extensions
        certBldr.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(
            keyPair.getPublic()))
            .addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(
                keyPair.getPublic()))
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign
                | KeyUsage.cRLSign | KeyUsage.nonRepudiation));

        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURA_ALGORITHM).setProvider("BC")
            .build(keyPair.getPrivate());
        // Assigning the field here is what lets both leaf generators build their issuer data and
        // chain right after calling this method.
        caCertificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certBldr.build(signer));
        return keyPair;
    }

    /**
     * Generate SSL certificate for the application (localhost only!)
     *
     * @param keyStoreLocation keyStoreLocation
     * @return self-generated certificate
     */
    public X509Certificate generateSSLCertificate(String keyStoreLocation)
        throws NoSuchAlgorithmException, CertIOException, CertificateEncodingException,
        CertificateException, OperatorCreationException, NoSuchProviderException, IOException {

        // The time is taken before generateCA runs, so the leaf's notBefore is at or just before
        // the CA's. Flow: a new CA, a new leaf key pair, then a leaf signed by the CA key, with a
        // critical SAN of dNSName localhost and key usage for signatures, encipherment and key
        // agreement. The result is written as the only entry of a new JKS file at
        // keyStoreLocation.
        long currentTime = System.currentTimeMillis();
        // Must run before the builder below, which reads the issuer from the caCertificate field
        // this call sets.
        KeyPair caKeyPair = generateCA();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.genKeyPair();

        //ssl certificate is issued by the generated CA
        X509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(caCertificate,
            new BigInteger(12, new SecureRandom()), new Date(currentTime),
            new Date(currentTime + SSL_VALIDITY_PERIOD), new X500Principal(SSL_DN),
            keyPair.getPublic());

        //create alternative names for our certificate
        GeneralNames subjectAltNames = new GeneralNames(new GeneralName(GeneralName.dNSName, LOCALHOST));

        //SSL certificate attributes/extensions
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

        //add SSL certificate attributes/extensions
        certBldr.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(
            caCertificate))
            .addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(
                keyPair.getPublic()))
            .addExtension(Extension.subjectAlternativeName, true, subjectAltNames)
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment
                | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));

        //sign certificate with CA key
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURA_ALGORITHM).setProvider("BC")
            .build(caKeyPair.getPrivate());
        X509Certificate sslCertificate = new JcaX509CertificateConverter().setProvider("BC")
            .getCertificate(certBldr.build(signer));

        //save it to JKS keyStore
        if (Files.notExists(Paths.get(keyStoreLocation).getParent())) {
            // Creates any missing parent directories so the FileOutputStream below can open the
            // file.
            Files.createDirectories(Paths.get(keyStoreLocation).getParent());
        }

        // FileOutputStream truncates an existing file, so any previous keystore is replaced, not
        // merged. Try-with-resources closes the stream even if storing fails.
        try (OutputStream stream = new FileOutputStream(keyStoreLocation)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");

            // Loading with a null stream initializes an empty keystore, which is required before
            // setEntry.
            keyStore.load(null, null);
            // Chain order is leaf first, CA second; getSslCertificateFromKeystore returns the
            // first element and getSslCertificateChainFromKeystore returns both in this order.
            PrivateKeyEntry pke = new PrivateKeyEntry(keyPair.getPrivate(),
                new Certificate[]{sslCertificate, caCertificate});
            keyStore.setEntry(KEYSTORE_ALIAS, pke, new PasswordProtection(keyStorePassword));
            keyStore.store(stream, keyStorePassword);
        } catch (KeyStoreException e) {
            // Only KeyStoreException is logged and rethrown unchecked; IOException and certificate
            // errors from store propagate as declared.
            LOGGER.error(
                new Eid("20160525:110819").makeLogMessage("Error with saving ssl certificate to keystore"), e);
            throw new EidRuntimeException(new Eid("20160525:020527"));
        }
        return sslCertificate;
    }

    /**
     * Generate SSL certificate for the application (localhost only!) and save it to WINDOWS-MY
     *
     * @param override override
     * @return localhost certificate signed by the generated CA
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws CertIOException CertIOException
     * @throws CertificateEncodingException CertificateEncodingException
     * @throws CertificateException CertificateException
     * @throws OperatorCreationException OperatorCreationException
     * @throws NoSuchProviderException NoSuchProviderException
     * @throws IOException IOException
     */
    public X509Certificate generateSSLCertificateToWindowsMy(boolean override)
        throws NoSuchAlgorithmException, CertIOException, CertificateEncodingException,
        CertificateException, OperatorCreationException, NoSuchProviderException, IOException {

        // Same CA and leaf generation as generateSSLCertificate, except that the leaf has no
        // subject alternative name and the entry's chain holds only the leaf. The new root is
        // still reachable through getCaCertificate.
        long currentTime = System.currentTimeMillis();
        KeyPair caKeyPair = generateCA();

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.genKeyPair();

        //ssl certificate is issued by the generated CA
        X509v3CertificateBuilder certBldr = new JcaX509v3CertificateBuilder(caCertificate,
            new BigInteger(12, new SecureRandom()), new Date(currentTime),
            new Date(currentTime + SSL_VALIDITY_PERIOD), new X500Principal(SSL_DN),
            keyPair.getPublic());

        //SSL certificate attributes/extensions
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();

        //add SSL certificate attributes/extensions
        certBldr.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(
            caCertificate))
            .addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(
                keyPair.getPublic()))
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment
                | KeyUsage.dataEncipherment | KeyUsage.keyAgreement));

        //sign certificate with CA key
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURA_ALGORITHM).setProvider("BC")
            .build(caKeyPair.getPrivate());
        X509Certificate sslCertificate = new JcaX509CertificateConverter().setProvider("BC")
            .getCertificate(certBldr.build(signer));

        //save it to WINDOWS-MY
        try {
            KeyStore keyStore = KeyStore.getInstance("WINDOWS-MY");
            keyStore.load(null, null);
            // Only when override is true is an existing "ssl" entry deleted first; otherwise
            // setEntry below is called on the alias as it stands.
            if (override && keyStore.containsAlias(KEYSTORE_ALIAS)) {
                keyStore.deleteEntry(KEYSTORE_ALIAS);
            }
            PrivateKeyEntry pke = new PrivateKeyEntry(keyPair.getPrivate(),
                new Certificate[]{sslCertificate});
            keyStore.setEntry(KEYSTORE_ALIAS, pke, new PasswordProtection(keyStorePassword));
        } catch (KeyStoreException e) {
            LOGGER.error(
                new Eid("20170102:060303").makeLogMessage("Error with saving ssl certificate to keystore"), e);
            throw new EidRuntimeException(new Eid("20170102:060313"));
        }

        return sslCertificate;
    }

    /**
     * Get ssl certificate from local (software type) keystore
     *
     * @param keyStoreLocation keyStoreLocation
     * @return ssl certificate from the keystore, or null if there is no ssl entry
     * @throws IOException IOException
     * @throws CertificateException CertificateException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyStoreException KeyStoreException
     */
    public X509Certificate getSslCertificateFromKeystore(String keyStoreLocation)
        throws IOException, CertificateException, NoSuchAlgorithmException,
        KeyStoreException, UnrecoverableEntryException {
        // Opens the JKS file with the shared password and reads the "ssl" entry. getEntry returns
        // null when the alias is absent, which gives a null result. getCertificate returns the
        // first chain element, which is the leaf in files written by generateSSLCertificate.
        KeyStore keyStore = getLocalKeystore(keyStoreLocation);
        PrivateKeyEntry pke = (PrivateKeyEntry) keyStore.getEntry(KEYSTORE_ALIAS,
            new PasswordProtection(keyStorePassword));
        if (pke == null) {
            return null;
        }
        return (X509Certificate) pke.getCertificate();
    }

    /**
     * Loading with keyStorePassword also checks the store's integrity, so a file written with a
     * different password fails with IOException.
     */
    protected KeyStore getLocalKeystore(String keyStoreLocation)
        throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream(keyStoreLocation), keyStorePassword);
        return keyStore;
    }

    /**
     * Writes the store to the path with the same password, replacing any existing file, so
     * getLocalKeystore can reopen it.
     */
    protected void saveKeyStoreToDisk(KeyStore store, String keyStoreLocation) throws IOException,
        CertificateException, NoSuchAlgorithmException, KeyStoreException {
        File keyStoreFile = new File(keyStoreLocation);
        store.store(new FileOutputStream(keyStoreFile), keyStorePassword);
    }

    /**
     * Get certificate chain for ssl from local, software keystore
     *
     * @param keyStoreLocation keyStoreLocation
     * @return ssl certificate chain for ssl from local, software keystore
     * @throws IOException IOException
     * @throws CertificateException CertificateException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyStoreException KeyStoreException
     * @throws UnrecoverableEntryException UnrecoverableEntryException
     */
    public List<X509Certificate> getSslCertificateChainFromKeystore(String keyStoreLocation)
        throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException,
        UnrecoverableEntryException {
        // Returns the chain stored under "ssl", cast element by element to X509Certificate; for a
        // file written by generateSSLCertificate this is [leaf, CA].
        KeyStore keyStore = getLocalKeystore(keyStoreLocation);
        return Arrays.stream(keyStore.getCertificateChain(KEYSTORE_ALIAS)).map(certificate ->
            (X509Certificate) certificate).collect(Collectors.toList());
    }

    /**
     * Returns the root from the latest generate call on this instance, or null if none has run
     * yet.
     */
    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public static String getCADN() {
        return CA_DN;
    }

    public static String getSSLDN() {
        return SSL_DN;
    }

    public static String getCACN() {
        try {
            // LdapName numbers RDNs from the right, so index 0 is the last component of CA_DN; for
            // "..., CN=ROOT CA" this returns ROOT CA.
            return new LdapName(CA_DN).getRdn(0).getValue().toString();
        } catch (InvalidNameException ex) {
            // CA_DN is a constant, so this branch is reached only if that string becomes an
            // invalid DN.
            throw new EidRuntimeException(new Eid("20161205:111133"), ex);
        }
    }
}
