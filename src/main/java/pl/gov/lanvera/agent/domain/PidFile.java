/*
 * Stores the agent's process id as decimal text in the file that InstallatorConfig names, and
 * reads it back. Both methods synchronize on the class, which orders calls within one JVM only.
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

public class PidFile {
  private static final InstallatorConfig CONFIG = InstallatorConfig.getINSTANCE();
  private static final Logger LOGGER = LoggerFactory.getLogger(PidFile.class);

  public static synchronized void create(int pid) {
    try {
      // Files.write with no options creates or truncates the file, so create(4321) leaves exactly
      // "4321"; a write failure is only logged.
      Files.write(Paths.get(CONFIG.getPidFileLocation()), String.valueOf(pid).getBytes());
    } catch (IOException e) {
      LOGGER.error(new Eid("20160412:025348").makeLogMessage("Creating pid file failed"), e);
    }
  }

  public static synchronized int getPid() {
    // The value -1 means no id; it is returned for an empty or new file and after a read error.
    int pid = -1;
    Path pidFilePath = Paths.get(CONFIG.getPidFileLocation());
    try {
      // Creating a missing file makes the read below return an empty list instead of failing, so
      // the first call leaves an empty file behind.
      if (Files.notExists(pidFilePath)) {
        Files.createFile(pidFilePath);
      }
      List<String> lines = Files.readAllLines(pidFilePath);
      if (!lines.isEmpty()) {
        // Only the first line counts and it is parsed untrimmed; a non-numeric line throws
        // NumberFormatException, which the IOException handler does not catch.
        pid = Integer.parseInt(lines.get(0));
      }
    } catch (IOException e) {
      LOGGER.error(new Eid("20160412:025720").makeLogMessage("Reading pid file failed"), e);
    }
    return pid;
  }
}
