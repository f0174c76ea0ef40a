package pl.gov.lanvera.agent.logger;

import org.apache.log4j.PropertyConfigurator;

import pl.gov.lanvera.agent.config.InstallatorConfig;

/**
 * Points the agent's log4j.properties at the installation directory and applies it.
 */
public class LoggerProperties {

    /** The folder of the log file, read by log4j.properties. */
    private static final String LOG_DIR_PROPERTY = "coi.agent.log.dir";
    /**
     * The file appender's name as log4j.properties adds it to the root logger. Unset when log4j
     * reads the file by itself, before the directory is known, so that no file is written then.
     */
    private static final String FILE_APPENDER_PROPERTY = "coi.agent.log.file";

    private static final String CONFIGURATION = "/log4j.properties";

    /**
     * The console appender takes System.out as it is now, so this runs before System.out is
     * redirected into the logger.
     */
    public static void setLoggerProperties() {
        System.setProperty(LOG_DIR_PROPERTY, InstallatorConfig.getINSTANCE().getInstallationPathWithoutSeparator());
        System.setProperty(FILE_APPENDER_PROPERTY, ", file");
        PropertyConfigurator.configure(LoggerProperties.class.getResource(CONFIGURATION));
    }
}
