/*
 * Copies a classpath resource into a directory on disk and returns the written file.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidIllegalArgumentException;
import pl.wavesoftware.eid.exceptions.EidIllegalStateException;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class ResourceService {

    /**
     * Creates destPath and any missing parents first, throwing EidRuntimeException if that fails.
     * resourceName is resolved relative to this class's package unless it starts with a slash.
     */
    public static File extractResourceFile(String destPath, String resourceName) {
        File dir = new File(destPath);
        if (!dir.exists()) {
            // if folder doesn't exists
            if (!dir.mkdirs()) {
                throw new EidRuntimeException(new Eid("20170204:132125"), "Błąd podczas tworzenia katalogu: %s", destPath);
            }
        }

        File file = new File(dir, resourceName);

        try (InputStream in = ResourceService.class.getResourceAsStream(resourceName)) {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                if (in == null) {
                    throw new EidIllegalArgumentException(new Eid("20160203:121323"),"Resource %s not found!", resourceName);
                } else {
                    try (ReadableByteChannel rbc = Channels.newChannel(in)) {
                        // A count of Long.MAX_VALUE makes the blocking stream channel copy until
                        // the resource ends.
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    }
                }
            }
            return file;
        } catch (IOException e) {
            // I/O errors while reading or writing are rethrown unchecked, with the cause attached.
            throw new EidIllegalStateException(new Eid("20160201:032700"), e);
        }
    }
}
