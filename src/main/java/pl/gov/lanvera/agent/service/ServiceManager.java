/*
 * Replaces and starts the agent's Windows service. installAndRun first uninstalls any existing
 * service, disabling it and killing its process when the service controller reports a state other
 * than running or stopped. It then unpacks a fresh agent executable and writes the log4j property
 * files into the installation directory. Next it installs the service through one cmd.exe command
 * line, and finishes with sc and net calls that set delayed start, set restart-on-failure and
 * start the service. Every external command goes through SystemCommandService with the same
 * 30-second wait, and getRunningServiceInfo is the only step that reads command output.
 */
package pl.gov.lanvera.agent.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.AgentService;
import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.gov.lanvera.agent.domain.ServiceState;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class ServiceManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceManager.class);
  private static final int DEFAULT_TIMEOUT_IN_SECONDS = 30;
  /**
   * Passed as the reset= value of sc failure, so the command receives the text "30000".
   */
  private static final int RESET_TIME_IN_MS = 30 * 1000;
  private static final String SERVICE_NAME = "COIWebsocketApp";
  /**
   * Carries its own double quotes because it is spliced into a single cmd.exe command string,
   * where the space would otherwise split it into two arguments.
   */
  private static final String SERVICE_DESC = "\"COI Websocket Application\"";
  private static final String RUNNING_STATUS = "RUNNING";
  private static final String STOPPED_STATUS = "STOPPED";
  /**
   * Padded with spaces because it sits between the quoted agent path and the service name in the
   * install string.
   */
  private static final String INSTALL_CMD = " install ";
  /**
   * Joined to the service name with no space, so the uninstall call passes the prefix and the name
   * as one argument.
   */
  private static final String UNINSTALL_CMD = "//DS//";
  private static final String START_CMD = "start";
  /**
   * sc failure action list: three restart actions, each taken after a 60000 ms delay.
   */
  private static final String RESTART_ACTIONS = "restart/60000/restart/60000/restart/60000";
  /**
   * Used as both start and stop class, so the installed service calls main with -m on start and
   * stop on shutdown.
   */
  private static final String MAIN_CLASS = AgentService.class.getCanonicalName();

  private final InstallatorConfig installatorConfig;
  private final ProcessService processService;
  private final SystemCommandService systemCommandService;
  private final DeamonAgentService deamonAgentService;

  public ServiceManager(
      InstallatorConfig installatorConfig,
      SystemCommandService systemCommandService,
      ProcessService processService,
      DeamonAgentService deamonAgentService) {
    this.installatorConfig = installatorConfig;
    this.systemCommandService = systemCommandService;
    this.processService = processService;
    this.deamonAgentService = deamonAgentService;
  }

  public void installAndRun(File installerFile) {
    // Uninstall runs before removeAndUnpackAgent, so the removal uses the agent file already on
    // disk, or a freshly unpacked one, before that file is replaced.
    uninstallService();
    File agentFile = deamonAgentService.removeAndUnpackAgent();
    extractFiles(installatorConfig.getInstallationDirectoryPath());
    installAndRunService(agentFile, installerFile);
  }

  public void uninstallService() {
    LOGGER.info(new Eid("20160204:030743").makeLogMessage("Trying to uninstall service"));
    try {
      File agentFile = deamonAgentService.getExistingOrUnpackAgentFile();
      List<String> command = prepareUninstallCommand(agentFile.getAbsolutePath());
      systemCommandService.execute(DEFAULT_TIMEOUT_IN_SECONDS, new ProcessBuilder(command));
      // Uninstalling can leave the process in a pending state; this step kills it in that case.
      ensureKillService();
    } catch (IOException ex) {
      throw new EidRuntimeException(
          new Eid("20170120:143952"), "Błąd podczas odinstalowania usługi", ex);
    }
  }

  private void ensureKillService() throws IOException {
    ServiceState serviceState = getRunningServiceInfo();
    // failure is true when the STATE line shows neither RUNNING nor STOPPED, for example
    // STOP_PENDING. When the service does not exist, no STATE line appears, failure stays false
    // and nothing is killed.
    if (serviceState.isFailure()) {
      LOGGER.warn(
          new Eid("20160711:123237")
              .makeLogMessage("Killing service with stop pending - PID: %s", serviceState.getPid()));
      // Disabling comes first, so once the PID is killed the service is left disabled rather than
      // set to start automatically.
      nativeDisableService();
      processService.kill(serviceState.getPid());
    }
  }

  private boolean nativeDisableService() throws IOException {
    // Splitting on single spaces yields sc, config, the name, start= and disabled; sc expects
    // start= and its value as separate arguments.
    String command = String.format("sc config %s start= disabled", SERVICE_NAME);
    return systemCommandService.execute(DEFAULT_TIMEOUT_IN_SECONDS, new ProcessBuilder(command.split(" ")));
  }

  private static List<String> prepareUninstallCommand(String deamonAgentPath) {
    List<String> params = new ArrayList<>();
    params.add("\"" + deamonAgentPath + "\"");
    params.add(UNINSTALL_CMD + SERVICE_NAME);
    return params;
  }

  /**
   * Builds one string for cmd.exe /c, so every path is wrapped in quotes to survive spaces. The
   * string begins like "<agent path>" install <name> --Install="<agent path>", and the installer
   * file becomes the service classpath.
   */
  private String prepareInstallCommand(String agentPath, String installerPath) {
    StringBuilder sb = new StringBuilder();

    sb.append("\"").append(agentPath).append("\"");
    sb.append(INSTALL_CMD);
    sb.append(SERVICE_NAME);
    sb.append(" --Install=");
    sb.append("\"").append(agentPath).append("\"");
    sb.append(" --Description=");
    sb.append(SERVICE_DESC);
    sb.append(" --DisplayName=");
    sb.append(SERVICE_DESC);
    sb.append(" --StartMode=jvm --StopMode=jvm --Startup=auto");
    sb.append(" --Classpath=");
    sb.append("\"").append(installerPath).append("\"");
    sb.append(" --StartClass=");
    sb.append(MAIN_CLASS);
    sb.append(" --StartMethod=");
    sb.append("main");
    sb.append(" ++StartParams=");
    sb.append("-m");
    sb.append(" --StopClass=");
    sb.append(MAIN_CLASS);
    sb.append(" --StopMethod=");
    sb.append("stop");
    sb.append(" --LogPath=");
    // The path without a trailing separator keeps a final backslash from sitting right before the
    // closing quote, where Windows argument parsing would read it as escaping the quote.
    sb.append("\"").append(installatorConfig.getInstallationPathWithoutSeparator()).append("\"");
    sb.append(" --LogLevel=");
    sb.append("INFO");
    sb.append(" --StdError=");
    sb.append("auto");
    sb.append(" --StdOutput=");
    sb.append("auto");
    sb.append(" --LogPrefix=");
    sb.append("service");

    return sb.toString();
  }

  /**
   * Runs sc queryex and scans its output line by line. A line such as "STATE : 4 RUNNING" sets
   * failure false, while "STATE : 3 STOP_PENDING" sets it true. A line "PID : 1234" yields 1234
   * from the text after its last colon. Without a PID line the PID stays -1, and later matching
   * lines overwrite earlier ones. Non-numeric text after the colon raises NumberFormatException,
   * which is not caught here.
   */
  private static ServiceState getRunningServiceInfo() {
    String stateName = "STATE";
    String pidName = "PID";
    boolean failure = false;
    int servicePid = -1;

    List<String> command = new ArrayList<>();
    command.add("sc");
    command.add("queryex");
    command.add(SERVICE_NAME);
    try {
      // Runtime.exec splits the joined string back on whitespace, giving the same three tokens.
      Process process = Runtime.getRuntime().exec(command.stream().collect(Collectors.joining(" ")));
      try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = input.readLine()) != null) {
          if (line.contains(stateName)) {
            LOGGER.debug(
                new Eid("20170204:133157").makeLogMessage("State name line: %s", line)
            );
            failure = !(line.contains(RUNNING_STATUS) || line.contains(STOPPED_STATUS));
          }
          if (line.contains(pidName)) {
            servicePid = Integer.valueOf(line.substring(line.lastIndexOf(':') + 1).trim());
          }
        }
      } finally {
        // destroy in finally ends the sc process even when reading its output fails.
        process.destroy();
      }
    } catch (IOException e) {
      throw new EidRuntimeException(
          new Eid("20160406:110736"),
          "Check service failed", e
      );
    }

    return new ServiceState(failure, servicePid);
  }

  /**
   * The sc config and sc failure calls act on the service the install command has just registered.
   * The start comes last, so the service runs with the new settings.
   */
  private void installAndRunService(File agentFile, File applicationFile) {
    String installCommand =
        prepareInstallCommand(agentFile.getAbsolutePath(), applicationFile.getAbsolutePath());
    systemCommandService.executeCMD(DEFAULT_TIMEOUT_IN_SECONDS, installCommand);
    configureServiceParams();
    configureServiceFailures();
    startService();
  }

  private boolean configureServiceFailures() {
    List<String> command = new ArrayList<>();
    command.add("sc");
    command.add("failure");
    command.add(SERVICE_NAME);
    command.add("reset=");
    command.add(String.valueOf(RESET_TIME_IN_MS));
    command.add("actions=");
    command.add(RESTART_ACTIONS);

    return systemCommandService.execute(DEFAULT_TIMEOUT_IN_SECONDS, new ProcessBuilder(command));
  }

  private boolean configureServiceParams() {
    List<String> command = new ArrayList<>();
    command.add("sc");
    command.add("config");
    command.add(SERVICE_NAME);
    command.add("start=");
    // delayed-auto replaces the plain automatic start given by --Startup=auto at install time.
    command.add("delayed-auto");

    return systemCommandService.execute(DEFAULT_TIMEOUT_IN_SECONDS, new ProcessBuilder(command));
  }

  private boolean startService() {
    List<String> command = prepareStartCommand();
    // net start waits for the service to report started, so the 30-second limit also bounds
    // service startup.
    return systemCommandService.execute(DEFAULT_TIMEOUT_IN_SECONDS, new ProcessBuilder(command));
  }

  private static List<String> prepareStartCommand() {
    List<String> command = new ArrayList<>();
    command.add("net");
    command.add(START_CMD);
    command.add(SERVICE_NAME);
    return command;
  }

  /**
   * Returns true only when both extracted files exist afterwards.
   */
  private boolean extractFiles(String destinationDir) {
    File log4jInstallatorConfig =
        ResourceService.extractResourceFile(destinationDir, "/log4j.properties");
    File log4jWebsocketConfig =
        ResourceService.extractResourceFile(destinationDir, "/log4j_ws.properties");
    return (log4jInstallatorConfig.exists() && log4jWebsocketConfig.exists());
  }
}
