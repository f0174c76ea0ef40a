package pl.gov.lanvera.wss.podpisy.xades.exception;

import pl.wavesoftware.eid.exceptions.EidRuntimeException;

/**
 * A signature that could not be verified.
 */
public class VerificationException extends EidRuntimeException {

    public VerificationException(String eid, Throwable cause) {
        super(eid, cause);
    }
}
