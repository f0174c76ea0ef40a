/*
 * Opens a classpath resource relative to this class as a stream.
 */
package pl.gov.lanvera.agent.binary;

import java.io.InputStream;

public class BinaryHelper {

    public static InputStream getBinaryResource(String name) {
        return BinaryHelper.class.getResourceAsStream(name);
    }
}
