package pl.gov.lanvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Stand-in for the distribution server, which cannot be had: serves over http on localhost
 * <ul>
 * <li>/installer-config.xml: the installer configuration, naming the agent jar;</li>
 * <li>/application-config.xml: the application configuration, naming the websocket application jar;</li>
 * <li>/&lt;jar&gt;: either jar as it is on disk now, and /&lt;jar&gt;.xades its detached signature.</li>
 * </ul>
 * Configurations are filled from the templates beside this class and signed enveloped; everything
 * is signed when it is served, so a rebuilt jar gets a new signature.
 * <p>
 * {@code java -jar coi-distribution-server.jar <port> <agent jar> <application jar>}; the system
 * property {@code signer} names another PKCS12 store (password change_me) to sign with.
 */
public class DistributionServer {

    static final String INSTALLER_CONFIG = "/installer-config.xml";
    static final String APPLICATION_CONFIG = "/application-config.xml";
    private static final String SIGNATURE_SUFFIX = ".xades";

    private final HttpServer server;
    private final StubSigner signer;
    private final File installer;
    private final File application;

    public DistributionServer(int port, StubSigner signer, File installer, File application) throws IOException {
        this.signer = signer;
        this.installer = installer;
        this.application = application;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        String signerStore = System.getProperty("signer");
        StubSigner signer;
        try (InputStream store = signerStore == null
                ? DistributionServer.class.getResourceAsStream("/signer.p12") : new FileInputStream(signerStore)) {
            signer = StubSigner.fromPkcs12(store);
        }
        DistributionServer server = new DistributionServer(Integer.parseInt(args[0]), signer,
                new File(args[1]), new File(args[2]));
        server.start();
        System.out.println("Distribution server on " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("GET " + path);
        File file = served(path);
        File signed = path.endsWith(SIGNATURE_SUFFIX)
                ? served(path.substring(0, path.length() - SIGNATURE_SUFFIX.length())) : null;
        try {
            if (path.equals(INSTALLER_CONFIG)) {
                send(exchange, signer.signEnveloped(configuration(INSTALLER_CONFIG, installer)));
            } else if (path.equals(APPLICATION_CONFIG)) {
                send(exchange, signer.signEnveloped(configuration(APPLICATION_CONFIG, application)));
            } else if (file != null) {
                send(exchange, Files.readAllBytes(file.toPath()));
            } else if (signed != null) {
                send(exchange, signer.signDetached(signed));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private File served(String path) {
        for (File file : new File[]{installer, application}) {
            if (path.equals("/" + file.getName()) && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** The template with the jar's URL, the jar's Implementation-Version and this server's URL. */
    private byte[] configuration(String template, File jar) throws IOException {
        String text;
        try (InputStream in = DistributionServer.class.getResourceAsStream(template)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return text.replace("${applicationUrl}", baseUrl() + jar.getName())
                .replace("${version}", String.valueOf(version(jar)))
                .replace("${baseUrl}", baseUrl())
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String version(File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        } catch (IOException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
