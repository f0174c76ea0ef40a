package pl.gov.lanvera.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigner;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * Stand-in for the distribution server's signer: XAdES-BES signatures made with xades4j, with the
 * key of a PKCS12 store (stubs/src/main/resources/signer.p12 by default, whose certificate is the
 * entry of the agent's truststore.jks).
 */
public class StubSigner {

    public static final char[] PASSWORD = "change_me".toCharArray();

    private final XadesSigner signer;

    public StubSigner(PrivateKey key, X509Certificate certificate) throws Exception {
        this.signer = new XadesBesSigningProfile(new DirectKeyingDataProvider(certificate, key)).newSigner();
    }

    /** The signer of a PKCS12 store's first key entry. */
    public static StubSigner fromPkcs12(InputStream store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(store, PASSWORD);
        String alias = keyStore.aliases().nextElement();
        return new StubSigner((PrivateKey) keyStore.getKey(alias, PASSWORD),
                (X509Certificate) keyStore.getCertificate(alias));
    }

    /** The document with an enveloped signature over all of it. */
    public synchronized byte[] signEnveloped(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        signer.sign(new SignedDataObjects(new DataObjectReference("").withTransform(new EnvelopedSignatureTransform())),
                document.getDocumentElement());
        return serialize(document);
    }

    /** A detached signature whose reference is the bare file name, resolved beside the file. */
    public synchronized byte[] signDetached(File file) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        SignedDataObjects objects = new SignedDataObjects(new DataObjectReference(file.getName()))
                .withBaseUri(file.getAbsoluteFile().getParentFile().toURI().toString());
        signer.sign(objects, document);
        return serialize(document);
    }

    private static byte[] serialize(Document document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }
}
