/*
 * Turns a signed XML string into its namespace-aware DOM document element, wrapped in
 * SignedDomElement, and turns any parser setup, syntax or read failure into one unchecked
 * exception.
 */
package pl.gov.lanvera.wss.signature.verification;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.wavesoftware.eid.exceptions.EidRuntimeException;

/**
 * Parses a XAdES-signed XML document; the signature itself is checked by VerificationService.
 */
public class WssXmlParser {

    public SignedDomElement parseXadesXml(String signedXml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the DOM carries no namespace URIs, so namespace-based
            // lookups of signature elements would find nothing.
            factory.setNamespaceAware(true);
            return new SignedDomElement(factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(signedXml))).getDocumentElement());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // All three checked failures share this one id, so only the cause tells a syntax error
            // from a parser setup failure.
            throw new EidRuntimeException("20170203:154212", e);
        }
    }
}
