/*
 * Unchecked exception tagged with an Eid code for a cancelled dialog; each constructor forwards
 * the code and a message or cause to EidRuntimeException.
 */
package pl.gov.lanvera.wss.exceptions;

import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class DialogCancelledException extends EidRuntimeException {

    public static final String ORIGINAL_EXCEPTION_MESSAGE = "Image transfer canceled by the user";

    /**
     * Only this constructor wraps the code in an Eid itself.
     */
    public DialogCancelledException(String eid, String message) {
        super(new Eid(eid), message);
    }

    public DialogCancelledException(String eid, Throwable cause) {
        super(eid, cause);
    }

    public DialogCancelledException(String eid, String ref, Throwable cause) {
        super(eid, ref, cause);
    }
}
