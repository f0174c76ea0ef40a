/*
 * Locates or places the agent executable in the installation directory, choosing the x86 or
 * default resource name from the configuration.
 */
package pl.gov.lanvera.agent.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

/**
 * Provides access to agent system resource.
 *
 */
public class DeamonAgentService {

    private static final String AGENT = "/coiagent.exe";
    private static final String AGENT_X86 = "/coiagentx86.exe";

    private final InstallatorConfig installatorConfig;

    public DeamonAgentService(InstallatorConfig installatorConfig) {
        this.installatorConfig = installatorConfig;
    }

    /**
     * An existing file is returned as is, without checking its contents; only a missing file is
     * extracted from the resource into the installation directory.
     */
    public File getExistingOrUnpackAgentFile() {
        File deamonAgentFile = getAgentFile();
        if (deamonAgentFile.exists()) {
            return deamonAgentFile;
        } else {
            return ResourceService.extractResourceFile(installatorConfig.getInstallationDirectoryPath(),
                getAgentResourceName());
        }
    }

    /**
     * Deletes the current file after a 10-second pause, then extracts the resource again; a
     * failure during removal throws before extraction starts.
     */
    public File removeAndUnpackAgent() {
        removeAgent();
        String resourceName = getAgentResourceName();
        return ResourceService.extractResourceFile(installatorConfig.getInstallationDirectoryPath(),
            resourceName);
    }

    /**
     * The name starts with a slash and serves both as the resource name and as the file name under
     * the installation directory.
     */
    private String getAgentResourceName() {
        return installatorConfig.isX86() ? AGENT_X86 : AGENT;
    }

    private File getAgentFile() {
        String deamonAgentName = getAgentResourceName();
        return new File(installatorConfig.getInstallationDirectoryPath(), deamonAgentName);
    }

    private void removeAgent() {
        try {
            TimeUnit.SECONDS.sleep(10);
            Files.deleteIfExists(getAgentFile().toPath());
        } catch (IOException | InterruptedException e) {
            throw new EidRuntimeException("20170204:124040", e);
        }
    }
}
