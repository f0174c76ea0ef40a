package pl.gov.lanvera.wss.signature.verification;

import org.w3c.dom.Element;

/**
 * The document element of a signed XML document.
 */
public class SignedDomElement {

    private final Element element;

    public SignedDomElement(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
