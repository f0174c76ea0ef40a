/*
 * Verifies XAdES signatures with xades4j. The constructor builds a profile that validates
 * certificate chains by PKIX against the given trust store. Intermediate certificates and CRLs
 * come from the CertStore, and revocation checking is optional. verify takes the first
 * ds:Signature element of a document and checks it with a fresh verifier from that profile. It
 * logs xades4j failures and rethrows them as VerificationException.
 */
package pl.gov.lanvera.wss.podpisy.xades;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.gov.lanvera.wss.podpisy.xades.exception.VerificationException;
import pl.gov.lanvera.wss.podpisy.xades.helpers.XmlDecoder;
import pl.wavesoftware.eid.exceptions.Eid;

import xades4j.XAdES4jException;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.XAdESVerificationResult;
import xades4j.verification.XadesVerificationProfile;
import xades4j.verification.XadesVerifier;

public class SignatureVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureVerifier.class);

    private final XmlDecoder xmlDecoder = new XmlDecoder();
    private final XadesVerificationProfile verificationProfile;

    public SignatureVerifier(KeyStore trustStore, CertStore intermediateAndCrls,
                             boolean checkRevocation)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // The algorithm and provider exceptions declared above come from building the PKIX
        // validation provider.
        verificationProfile = new XadesVerificationProfile(
                new PKIXCertificateValidationProvider(trustStore,
                        checkRevocation, intermediateAndCrls));
    }

    public XAdESVerificationResult verify(Document signed, String baseUri) throws VerificationException {
        try {
            XadesVerifier verifier = verificationProfile.newVerifier();
            // Only the first Signature element in document order is checked; any others in the
            // same document are ignored.
            Element xml = (Element) signed
                    .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
            // Relative references inside the signature are resolved against baseUri; an empty
            // string leaves them unresolved against any file.
            return verifier.verify(xml, new SignatureSpecificVerificationOptions().useBaseUri(baseUri));
        } catch (XAdES4jException e) {
            LOGGER.error(new Eid("20160505:015405").makeLogMessage("Xades verification error"), e);
            throw new VerificationException("20170201:024951", e);
        }
    }

    private boolean isNonRepudiationCertificate(X509Certificate certificate) {
        // getKeyUsage returns null when the certificate has no KeyUsage extension, which the check
        // below treats as false.
        final boolean[] keyUsage = certificate.getKeyUsage();

        return keyUsage != null && keyUsage[1]; // 1 means "Non repudiation"
    }

}
