/*
 * Runs external commands for the installer. execute blocks for up to a given number of seconds,
 * executeDetached starts a process and returns at once, and executeCMD joins its arguments into
 * one cmd.exe /c call that it hands to execute. A failure to start, or an interrupted wait, is
 * rethrown as EidRuntimeException.
 */
package pl.gov.lanvera.agent.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class SystemCommandService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SystemCommandService.class);

  /**
   * Blocking call of given command.
   * @param secondsToWait timeout
   * @param builder command definition
   * @return true if the process exited before the timeout
   */
  public boolean execute(int secondsToWait, ProcessBuilder builder) {
    LOGGER.debug(new Eid("20160322:104133")
        .makeLogMessage("Process execution. Command:\n%s", builder.command().stream()
            .collect(Collectors.joining(" "))));
    try {
      // inheritIO sends the child's output to this JVM's console, so no unread pipe can fill up
      // and stall the child.
      builder.inheritIO();
      Process p = builder.start();
      // On timeout this returns false and leaves the process running; it is not destroyed.
      return p.waitFor(secondsToWait, TimeUnit.SECONDS);
    } catch (IOException | InterruptedException ex) {
      LOGGER.error(new Eid("20160314:115925")
          .makeLogMessage("Process execution interrupted. Command:\n%s", builder.command().stream()
              .collect(Collectors.joining(" "))), ex);
      throw new EidRuntimeException("20170202:132716", ex);
    }
  }

  /**
   * Starts and forget about process.
   *
   * @param builder command definition
   */
  public void executeDetached(ProcessBuilder builder) {
    LOGGER.debug(new Eid("20160322:104133")
        .makeLogMessage("Process execution. Command:\n%s", builder.command().stream()
            .collect(Collectors.joining(" "))));
    try {
      builder.start();
    } catch (IOException e) {
      throw new EidRuntimeException("20170207:104511", e);
    }
  }

  public boolean executeCMD(int secondsToWait, String... params) {
    ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c",
        Arrays.stream(params).collect(Collectors.joining()));
    return execute(secondsToWait, builder);

  }
}
