/*
 * Keeps the agent's process-wide settings in one lazily created instance, whose constructor
 * derives the installation folder and the PID and SID file paths from system properties and
 * environment variables read through SystemEnvService. On Windows the folder is under Program
 * Files, and on other systems it is under the root of the Java home path. Calls that read or write
 * the PID and session id go through PidFile and SidFile and are serialized on the instance. The
 * configuration URLs and the trust store come from bundled classpath resources. The health check
 * URL stays unset until a port is given. createWssTmpDirectory moves java.io.tmpdir into the
 * working directory and gives that folder an extra ACL entry from PermissionsProvider.
 */
package pl.gov.lanvera.agent.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.util.List;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import pl.gov.lanvera.agent.binary.BinaryHelper;
import pl.gov.lanvera.agent.domain.PidFile;
import pl.gov.lanvera.agent.domain.SidFile;
import pl.gov.lanvera.agent.service.SystemEnvService;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidIllegalStateException;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class InstallatorConfig {

    /**
     * Must stay volatile for the double-checked locking in getINSTANCE, so that another thread
     * never sees a half-built instance.
     */
    private static volatile InstallatorConfig INSTANCE = null;

    private static final String CONFIG_NAME = "/location_config.properties";
    private static final String INSTALLATOR_CONFIG_URL_PROPERTY_NAME = "INSTALL_CONFIG_LOCATION";
    private static final String APPLICATION_CONFIG_URL_PROPERTY_NAME = "APP_CONFIG_LOCATION";

    private static final String OS_ARCH = "os.arch";
    private static final String JAVA_TMP = "java.io.tmpdir";

    private static final String KEYSTORE_RESOURCE_NAME = "/truststore.jks";
    /**
     * Password given to KeyStore.load when the bundled trust store is opened.
     */
    static final char[] KEYSTORE_PASSWORD = {'c', 'h', 'a', 'n', 'g', 'e', '_', 'm', 'e'};

    private static final String WINDOWS_LOCATION = "COIAPP";

    /**
     * Relative location appended after the root of java.home on systems other than Windows.
     */
    private static final String UNIX_LOCATION = "coi" + File.separator + "websocketapp";

    /**
     * Joined with the port and HEALTHCHECK_URL_PAGE by createHealthCheckUrl.
     */
    private static final String HEALTHCHECK_URL_HOST = "wss://localhost:";
    private static final String HEALTHCHECK_URL_PAGE = "/healthcheck";


    private static final String PIDFILE_NAME = "wsa.pid";
    private static final String SIDFILE_NAME = "wsa.sid";

    private static final String USER_HOME_VAR = "user.home";
    private static final String USER_DIR_VAR = "user.dir";
    private static final String WSS_TMP_DIR = "coi-wss-tmp";

    private KeyStore trustStore;
    private CertStore certStore;


    private SystemEnvService systemEnvService = new SystemEnvService();

    /**
     * Null until createHealthCheckUrl is called, so getHealthcheckUrl returns null before then.
     */
    private String wssHealhCheckUrl;

    private final String javaLocation;
    private final String osName;
    private final String programFiles;
    private final String javaTemp;
    private final String pidFileLocation;
    private final String sidFileLocation;
    private final String userHome;
    private final boolean x86;


    /**
     * The outer check skips the lock once the instance exists. The inner check, made under the
     * class lock, keeps two racing threads from each building one.
     */
    public static InstallatorConfig getINSTANCE() {
        if (INSTANCE == null) {
            synchronized (InstallatorConfig.class) {
                if (INSTANCE == null) {
                    INSTANCE = new InstallatorConfig();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * These four accessors synchronize on the singleton, so PID and session reads and writes never
     * overlap between threads.
     */
    public synchronized int getApplicationPid() {
        return PidFile.getPid();
    }

    public synchronized int getSessionId() {
        return SidFile.getSessionId();
    }

    public synchronized void setSessionId(int sid) {
        SidFile.create(sid);
    }

    public synchronized void setApplicationPid(int pid) {
        PidFile.create(pid);
    }

    /**
     * programFiles, javaLocation and osName must be assigned before the two path fields below,
     * because getPureInstallationPath reads them.
     */
    private InstallatorConfig() {
        javaLocation = systemEnvService.getProperty("java.home");
        // Lower-cased so isWindowsOs can match the prefix: "Windows 10" becomes "windows 10",
        // which starts with "win".
        osName = systemEnvService.getProperty("os.name").toLowerCase();
        javaTemp = systemEnvService.getProperty(JAVA_TMP);

        final String osArch = systemEnvService.getProperty(OS_ARCH);
        userHome = Paths.get(systemEnvService.getProperty(USER_HOME_VAR)).toString();

        // 32-bit only when os.arch is known and has no "64". For example, "x86" gives true,
        // "amd64" gives false, and a missing value gives false.
        x86 = osArch != null && !osArch.contains("64");

        // A 32-bit JVM prefers ProgramFiles(X86) and falls back to ProgramFiles when that variable
        // is unset.
        if (x86) {
            String pf86 = systemEnvService.getenv("ProgramFiles(X86)");
            programFiles = pf86 != null ? pf86 : systemEnvService.getenv("ProgramFiles");
        } else {
            programFiles = systemEnvService.getenv("ProgramFiles");
        }
        // With ProgramFiles set to C:\Program Files, this gives C:\Program Files\COIAPP\wsa.pid.
        // The SID file sits next to it.
        pidFileLocation = Paths.get(getPureInstallationPath(), PIDFILE_NAME).toString();
        sidFileLocation = Paths.get(getPureInstallationPath(), SIDFILE_NAME).toString();
    }

    /**
     * Changes java.io.tmpdir for the whole JVM before creating the folder. getJavaTemp keeps
     * returning the value captured in the constructor.
     */
    public void createWssTmpDirectory() {
        String wssTmpDirectoryPath = createWssTmpDirectoryPath();
        createDirectoryIfNotExists(wssTmpDirectoryPath);
    }

    private String createWssTmpDirectoryPath() {
        // Reads System directly rather than through systemEnvService.
        String userDir = Paths.get(System.getProperty(USER_DIR_VAR)).toString();
        String wssTmpPath = Paths.get(userDir, WSS_TMP_DIR).toString();
        // Later reads of the java.io.tmpdir property return this folder.
        System.setProperty(JAVA_TMP, wssTmpPath);
        return wssTmpPath;
    }

    /**
     * An existing directory is left as it is, and only a newly created one gets the ACL entry.
     * Files.createDirectory fails when the parent is missing or the folder appeared in the
     * meantime. That IOException is rethrown as an EidRuntimeException.
     */
    private void createDirectoryIfNotExists(String directory) {
        Path path = Paths.get(directory);
        if (!path.toFile().exists()) {
            try {
                Files.createDirectory(path);
                modifyFolderPermissions(path);
            } catch (IOException e) {
                throw new EidRuntimeException(new Eid("20170803:155432"), e);
            }
        }
    }

    private void modifyFolderPermissions(Path path) throws IOException {
        AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
        // file systems without ACLs (not Windows) have no such view: the folder keeps its own rights
        if (view == null) {
            return;
        }
        // getAcl returns a list that is only applied by the setAcl call below. The new entry goes
        // first, and the existing entries are kept after it.
        List<AclEntry> acl = view.getAcl();
        acl.add(0, new PermissionsProvider().getAclEntry());
        view.setAcl(acl);
    }

    /**
     * Reloads the bundled properties on every call. A missing resource leaves the properties
     * empty, so the result is null, just as when the key is absent.
     */
    public String getInstallatorConfigUrl() {
        Properties prop = new Properties();
        try (InputStream is = InstallatorConfig.class.getResourceAsStream(CONFIG_NAME)) {
            if (is != null) {
                prop.load(is);
            }
        } catch (IOException e) {
            throw new EidIllegalStateException("20160112:033600", e);
        }
        return prop.getProperty(INSTALLATOR_CONFIG_URL_PROPERTY_NAME);
    }

    /**
     * Same loading as getInstallatorConfigUrl, with the same Eid on failure, but reads the
     * application key.
     */
    public String getApplicationConfigUrl() {
        Properties prop = new Properties();
        try (InputStream is = InstallatorConfig.class.getResourceAsStream(CONFIG_NAME)) {
            if (is != null) {
                prop.load(is);
            }
        } catch (IOException e) {
            throw new EidIllegalStateException("20160112:033600", e);
        }
        return prop.getProperty(APPLICATION_CONFIG_URL_PROPERTY_NAME);
    }

    private static String getWindowsLocation() {
        return WINDOWS_LOCATION;
    }

    private static String getUnixLocation() {
        return UNIX_LOCATION;
    }

    /**
     * Returns the path with no trailing separator. On Windows, a ProgramFiles value of C:\Program
     * Files gives C:\Program Files\COIAPP.
     */
    private String getPureInstallationPath() {
        final StringBuilder sb = new StringBuilder();

        if (isWindowsOs()) {
            sb.append(programFiles);
            sb.append(File.separator);
            sb.append(getWindowsLocation());
        } else {
            // root part of the Java home path, followed by the fixed application location
            sb.append(javaLocation.substring(0, javaLocation.indexOf(File.separator)));
            sb.append(File.separator);
            sb.append(getUnixLocation());
        }
        return sb.toString();
    }

    public String getInstallationDirectoryPath() {
        return getPureInstallationPath() + File.separator;
    }

    public String getInstallationPathWithoutSeparator() {
        return getPureInstallationPath();
    }

    /**
     * Continuing the example, this gives /coi/websocketapp/tmp.
     */
    public String getTmpInstallationPath() {
        return new StringBuilder(getInstallationDirectoryPath()).append("tmp").toString();
    }

    public boolean isWindowsOs() {
        return osName.startsWith("win");
    }

    public boolean isX86() {
        return x86;
    }

    public String getJavaLocation() {
        return javaLocation;
    }

    public String getJavaTemp() {
        return javaTemp;
    }

    public String getOsName() {
        return osName;
    }

    public void createHealthCheckUrl(int port) {
        wssHealhCheckUrl = HEALTHCHECK_URL_HOST + port + HEALTHCHECK_URL_PAGE;
    }

    public String getHealthcheckUrl() {
        return wssHealhCheckUrl;
    }

    public String getPidFileLocation() {
        return pidFileLocation;
    }

    public String getSidFileLocation() {
        return sidFileLocation;
    }

    public KeyStore getTrustStore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, NoSuchProviderException {
        // Cached after the first successful load. If loading throws, the field stays null and the
        // next call tries again.
        if (trustStore == null) {
            trustStore = loadKeystore();
        }
        return trustStore;
    }

    public CertStore getCertStore() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        if (certStore == null) {
            // Created once with default parameters, which hold an empty collection, so the store
            // starts with no certificates.
            certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters());
        }
        return certStore;
    }

    private KeyStore loadKeystore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, NoSuchProviderException {
        KeyStore ks = KeyStore.getInstance("JKS");
        // If the resource is absent, the stream is null, and KeyStore.load with a null stream
        // creates an empty keystore instead of failing.
        try (InputStream is = BinaryHelper.getBinaryResource(KEYSTORE_RESOURCE_NAME)) {
            ks.load(is, KEYSTORE_PASSWORD);
        }
        return ks;
    }

    public String getKeyStoreResourceName() {
        return KEYSTORE_RESOURCE_NAME;
    }

    public String getUserHome() {
        return userHome;
    }

    /**
     * Writing to the system preferences root succeeds only with administrator rights.
     */
    public boolean isAdmin() {
        final Preferences prefs = Preferences.systemRoot();
        try {
            // The probe key is removed before flush, so a successful check leaves nothing stored.
            // Without the rights, the write-through fails with BackingStoreException and the
            // method reports false.
            prefs.put("admin", "check");
            prefs.remove("admin");
            prefs.flush();
            return true;
        } catch (final BackingStoreException e) {
            return false;
        }
    }

    public String getUserName() {
        return systemEnvService.getProperty("user.name");
    }

    public String getVersion() {
        // Taken from the manifest's Implementation-Version, and null when that entry is absent.
        return this.getClass().getPackage().getImplementationVersion();
    }
}
