/*
 * Wraps Windows process tools: processExists asks tasklist.exe whether a PID is listed, and kill
 * ends a process tree by running TASKKILL through SystemCommandService.
 */
package pl.gov.lanvera.agent.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.wavesoftware.eid.exceptions.Eid;

public class ProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessService.class);
    private static final int TIMEOUT_IN_SECONDS = 30;

    public static final String TASKKILL = "TASKKILL";
    public static final String FORCE_TERMINATED = "/F";
    public static final String TERMINATE_CHILD_PROCESSES = "/T";
    public static final String PID = "/PID";

    private final SystemCommandService systemCommandService;

    public ProcessService(SystemCommandService systemCommandService) {
        this.systemCommandService = systemCommandService;
    }

    /**
     * For PID 4312 the command is %windir%\system32\tasklist.exe /fi "PID eq 4312" /fo csv /nh,
     * with windir read through SystemEnvService. The method returns true as soon as any output
     * line contains the PID's digits.
     */
    public boolean processExists(int pid){
        String line;
        SystemEnvService systemEnvService = new SystemEnvService();
        try{
            String checkPidCommand = String.format("%s\\system32\\tasklist.exe /fi \"PID eq %d\" /fo csv /nh", systemEnvService.getenv("windir"), pid);

            Process p = Runtime.getRuntime().exec(checkPidCommand);
            try (BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"))) {
                while ((line = input.readLine()) != null) {
                    if(line.contains(String.valueOf(pid))){
                        return true;
                    }
                }
            } finally {
                // The tasklist process is destroyed after reading, including on the early return.
                p.destroy();
            }
        }catch (IOException e){
            LOGGER.error(new Eid("20160406:110736").makeLogMessage("Check process failed"), e);
            return true; //in case of failed check let's keep it action-less
        }
        LOGGER.warn(new Eid("20160407:040654").makeLogMessage("Process with PID %d is not running", pid));
        return false;
    }

    /**
     * For PID 4312 the arguments are TASKKILL /F /T /PID 4312. /F forces termination and /T also
     * ends child processes; SystemCommandService is given a 30-second timeout.
     */
    public void kill(int pid){
        List<String> command = new ArrayList<>();
        command.add(TASKKILL);
        command.add(FORCE_TERMINATED);
        command.add(TERMINATE_CHILD_PROCESSES);
        command.add(PID);
        command.add(String.valueOf(pid));

        systemCommandService.execute(TIMEOUT_IN_SECONDS, new ProcessBuilder(command));
    }
}
