/*
 * Verifies XAdES-signed XML held as a string. Each public method canonicalizes and parses the text
 * into a namespace-aware DOM, then passes it to the injected SignatureVerifier. A
 * VerificationException becomes a false result logged at debug level. verifySignedXml uses an
 * empty base URI, while verifySignedFile turns a filesystem path into a file URI so that relative
 * references in the signature resolve against that location. Parsing and canonicalization failures
 * are not caught here and reach the caller as EidRuntimeException.
 */
package pl.gov.lanvera.agent.verify;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.gov.lanvera.wss.podpisy.xades.SignatureVerifier;
import pl.gov.lanvera.wss.podpisy.xades.exception.VerificationException;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

import xades4j.utils.DOMHelper;

public class VerificationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VerificationService.class);

    private final SignatureVerifier signatureVerifier;

    public VerificationService(SignatureVerifier signatureVerifier) {
        this.signatureVerifier = signatureVerifier;
    }

    /**
     * Returns true only when verify completes without throwing; the detailed result is dropped. On
     * failure the whole signature text is written to the debug log.
     */
    public boolean verifySignedXml(String signature) {
        try {
            signatureVerifier.verify(createDocumentUnsafe(signature), "");
            return true;
        } catch (VerificationException e) {
            LOGGER.debug(new Eid("20170203:153443").makeLogMessage("Błąd podczas weryfikacji XML'a: %s", signature), e);
            return false;
        }
    }

    public boolean verifySignedFile(String signature, String baseUri) {
        try {
            // The base URI is derived from the path, so "/tmp/doc.xml" becomes
            // "file:/tmp/doc.xml".
            signatureVerifier.verify(createDocumentUnsafe(signature), ensureFileUri(baseUri));
            return true;
        } catch (VerificationException e) {
            LOGGER.debug(new Eid("20170203:162957").makeLogMessage("Błąd podczas weryfikacji pliku: %s", signature), e);
            return false;
        }
    }

    private static Document createDocumentUnsafe(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Init.init has to run before Canonicalizer.getInstance so that the algorithm registry
            // is filled; it is repeated on every parse.
            Init.init();
            Canonicalizer canon = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);

            // The text is encoded as UTF-8, canonicalized with inclusive C14N without comments,
            // and decoded back, so comments are dropped before the real parse.
            String res = new String(canon.canonicalize(xml.getBytes("UTF-8")), "UTF-8");

            Document document = builder.parse(new InputSource(new StringReader(res)));

            Element elmnt = document.getDocumentElement();
            // Registers Id attributes as XML IDs so that same-document references such as "#id"
            // resolve during verification.
            DOMHelper.useIdAsXmlId(elmnt);
            return document;
        } catch (CanonicalizationException | InvalidCanonicalizerException | ParserConfigurationException | SAXException | IOException e) {
            throw new EidRuntimeException("20160418:034514", e);
        }
    }

    /**
     * A relative path is resolved against the working directory before conversion; subclasses may
     * override this.
     */
    protected String ensureFileUri(String filePath) {
        return new File(filePath).toURI().toString();
    }

}
