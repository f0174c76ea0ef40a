/*
 * Signs configuration XML with the test signer and parses it with a ConfigurationParser on real
 * signature verification. The tests cover values read with surrounding spaces trimmed, and
 * refusal, under one id, of a changed document or one signed by an untrusted key. They also cover
 * a NullPointerException for an unsigned document, distinct ids for a missing URL or missing
 * parameters, and a NumberFormatException for a non-numeric HTTPS port.
 */
package pl.gov.lanvera.agent.domain;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import pl.gov.lanvera.agent.Fixtures;
import pl.gov.lanvera.stubs.StubSigner;
import pl.gov.lanvera.wss.signature.verification.WssXmlParser;
import pl.wavesoftware.eid.exceptions.EidNullPointerException;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

class ConfigurationParserTest {

    /**
     * The spaces around the URL are there to show the parser trims them.
     */
    private static final String URL = "<applicationUrl> http://localhost/app.jar </applicationUrl>";
    /**
     * The HTTPS port is padded too, and httpPort is left out, so it reads as null.
     */
    private static final String PARAMS = "<applicationParams><version>1.2</version><httpsPort> 8449 </httpsPort>"
            + "<middlewarePort>8090</middlewarePort></applicationParams>";

    private final ConfigurationParser parser;
    private final StubSigner signer;

    ConfigurationParserTest() throws Exception {
        parser = new ConfigurationParser(Fixtures.verificationService(), new WssXmlParser());
        signer = Fixtures.signer();
    }

    private static String configuration(String content) {
        return "<configuration>" + content + "</configuration>";
    }

    private static String signed(String xml, StubSigner signer) throws Exception {
        // The signature is enveloped inside the document itself; UTF-8 is used both ways, so the
        // signed bytes round-trip unchanged.
        return new String(signer.signEnveloped(xml.getBytes(UTF_8)), UTF_8);
    }

    @Test
    void aSignedConfigurationIsRead() throws Exception {
        Configuration configuration = parser.parse(signed(configuration(URL + PARAMS), signer));

        assertEquals("http://localhost/app.jar", configuration.getApplicationUrl());
        assertEquals("1.2", configuration.getApplicationParams().getVersion());
        assertEquals(8449, configuration.getApplicationParams().getHttpsPort());
        assertEquals("8090", configuration.getApplicationParams().getMiddlewarePort());
        assertNull(configuration.getApplicationParams().getHttpPort());
    }

    @Test
    void anUnsignedChangedOrForeignSignedConfigurationIsRefused() throws Exception {
        // Editing the URL after signing changes the signed content, so its digest no longer
        // matches.
        String changed = signed(configuration(URL + PARAMS), signer).replace("app.jar", "other.jar");
        // A valid signature whose certificate is missing from the agent's truststore.
        String foreign = signed(configuration(URL + PARAMS), Fixtures.otherSigner());

        for (String xml : List.of(changed, foreign)) {
            EidRuntimeException refused = assertThrows(EidRuntimeException.class, () -> parser.parse(xml));
            // Both cases share this id, so the id alone does not tell tampering from an unknown
            // signer.
            assertEquals("20170203:161551", refused.getEid().getId());
        }
        // with no signature at all xades4j refuses the missing signature node before any check
        assertThrows(NullPointerException.class, () -> parser.parse(configuration(URL + PARAMS)));
    }

    @Test
    void aMissingTagOrANonNumericPortFails() throws Exception {
        String withoutUrl = signed(configuration(PARAMS), signer);
        String withoutParams = signed(configuration(URL), signer);
        // Replacing " 8449 " removes the spaces as well, so "84a9" reaches integer parsing
        // untrimmed and fails.
        String textPort = signed(configuration(URL + PARAMS.replace(" 8449 ", "84a9")), signer);

        // A missing URL and missing parameters get different ids.
        assertEquals("20170201:122105",
                assertThrows(EidNullPointerException.class, () -> parser.parse(withoutUrl)).getEid().getId());
        assertEquals("20170201:122121",
                assertThrows(EidNullPointerException.class, () -> parser.parse(withoutParams)).getEid().getId());
        assertThrows(NumberFormatException.class, () -> parser.parse(textPort));
    }
}
