/*
 * Turns a signed configuration XML string into a Configuration. parse first has
 * VerificationService check the signature, and only then lets WssXmlParser build the DOM. It finds
 * the applicationUrl and applicationParams elements anywhere inside the signed element, in any
 * namespace. parseApplicationParams walks the direct children of applicationParams and copies the
 * recognised ones, using getNodeValue for trimmed text and isCorrectNode for name matching.
 */
package pl.gov.lanvera.agent.domain;

import java.util.Optional;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.gov.lanvera.agent.verify.VerificationService;
import pl.gov.lanvera.wss.signature.verification.SignedDomElement;
import pl.gov.lanvera.wss.signature.verification.WssXmlParser;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class ConfigurationParser {

  public static final String APP_LOCATION_TAG_NAME = "applicationUrl";
  public static final String APP_PARAMS_TAG_NAME = "applicationParams";
  private final VerificationService verificationService;

  private final WssXmlParser xmlParser;

  public ConfigurationParser(VerificationService verificationService, WssXmlParser wssXmlParser) {
    this.verificationService = verificationService;
    this.xmlParser = wssXmlParser;
  }

  public Configuration parse(String signedData) {
    // Verification comes before any parsing, so input that fails it never reaches the DOM lookups
    // and falls through to the exception below.
    if (verificationService.verifySignedXml(signedData)) {
      SignedDomElement signedElement = xmlParser.parseXadesXml(signedData);
      Element elm = signedElement.getElement();

      // The "*" wildcard matches by local name in any namespace; only the first match is used, and
      // its text is trimmed.
      NodeList location = elm.getElementsByTagNameNS("*", APP_LOCATION_TAG_NAME);

      String applicationUrl = null;
      if (location.getLength() > 0) {
        applicationUrl = location.item(0).getTextContent().trim();
      }

      NodeList params = elm.getElementsByTagNameNS("*", APP_PARAMS_TAG_NAME);
      // This stays null when no applicationParams element exists, as applicationUrl does above,
      // and both go straight to the Configuration constructor.
      ApplicationParams appParams = null;
      if (params.getLength() > 0) {
        appParams = parseApplicationParams(params.item(0));
      }

      return new Configuration(applicationUrl, appParams);
    }
    throw new EidRuntimeException(new Eid("20170203:161551"),
        "Błąd podczas weryfikacji podpisu XML'a konfiguracji");
  }

  private ApplicationParams parseApplicationParams(Node applicationParams) {
    ApplicationParams result = new ApplicationParams();
    NodeList childNodes = applicationParams.getChildNodes();

    // Only direct children are visited, and whitespace text nodes match no name. A repeated
    // element overwrites the value an earlier one set.
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node item = childNodes.item(i);
      if (isCorrectNode(ConfigurationNodeName.VERSION, item)) {
        getNodeValue(item).ifPresent(result::setVersion);
      }
      if (isCorrectNode(ConfigurationNodeName.LOG_LEVEL, item)) {
        getNodeValue(item).ifPresent(result::setLogLevel);
      }
      if (isCorrectNode(ConfigurationNodeName.HTTP_PORT, item)) {
        // The text is already trimmed, so " 443 " becomes 443, but non-numeric text makes
        // Integer.valueOf throw NumberFormatException out of parse.
        getNodeValue(item).ifPresent(value -> result.setHttpPort(Integer.valueOf(value)));
      }
      if (isCorrectNode(ConfigurationNodeName.HTTPS_PORT, item)) {
        getNodeValue(item).ifPresent(value -> result.setHttpsPort(Integer.valueOf(value)));
      }
      if (isCorrectNode(ConfigurationNodeName.ZRODLO_URL, item)) {
        getNodeValue(item).ifPresent(result::setZrodloUrl);
      }
      if (isCorrectNode(ConfigurationNodeName.MIDDLEWARE_PORT, item)) {
        getNodeValue(item).ifPresent(result::setMiddlewarePort);
      }
    }

    return result;
  }

  /**
   * Returns the trimmed text, so " debug " becomes "debug"; the result is empty only when
   * getTextContent returns null.
   */
  private Optional<String> getNodeValue(Node item) {
    String textContent = item.getTextContent();
    if (textContent != null) {
      return Optional.of(textContent.trim());
    }
    return Optional.empty();
  }

  /**
   * getNodeName includes any namespace prefix, so a child written as ns:httpPort matches no
   * constant, even though the outer lookups ignore namespaces.
   */
  private boolean isCorrectNode(ConfigurationNodeName nodeName, Node node) {
    return nodeName.getName().equals(node.getNodeName());
  }

}
