/*
 * Keeps a session id as decimal text in the file that InstallatorConfig names, and reads it back,
 * in the same way PidFile does. Class-level synchronization serializes calls inside one JVM only.
 */
package pl.gov.lanvera.agent.domain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.wavesoftware.eid.exceptions.Eid;

public class SidFile {

  private static final InstallatorConfig CONFIG = InstallatorConfig.getINSTANCE();
  private static final Logger LOGGER = LoggerFactory.getLogger(SidFile.class);

  public static synchronized void create(int sid) {
    try {
      // The file is created or truncated, so create(7) leaves exactly "7"; a failure is logged and
      // not rethrown.
      Files.write(Paths.get(CONFIG.getSidFileLocation()), String.valueOf(sid).getBytes());
    } catch (IOException e) {
      LOGGER.error(new Eid("20160530:025348").makeLogMessage("Creating sid file failed"), e);
    }
  }

  public static synchronized int getSessionId() {
    // Callers receive -1 for a missing, empty or unreadable file.
    int sid = -1;
    Path sidFilePath = Paths.get(CONFIG.getSidFileLocation());
    try {
      // Creating the file first lets readAllLines return an empty list instead of failing on a
      // missing path.
      if (Files.notExists(sidFilePath)) {
        Files.createFile(sidFilePath);
      }
      List<String> lines = Files.readAllLines(sidFilePath);
      if (!lines.isEmpty()) {
        // A first line such as "7 " with trailing space throws NumberFormatException, which
        // escapes the IOException handler.
        sid = Integer.parseInt(lines.get(0));
      }
    } catch (IOException e) {
      LOGGER.error(new Eid("20160530:025720").makeLogMessage("Reading sid file failed"), e);
    }
    return sid;
  }

}
