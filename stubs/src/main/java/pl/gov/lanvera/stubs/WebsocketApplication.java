package pl.gov.lanvera.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Stand-in for the COI websocket application, another program: started in the installation
 * directory, it reads httpsPort from wss_configuration.xml and the key entry "ssl" of
 * truststore.jks there (both written by the agent's -i), serves
 * wss://localhost:&lt;httpsPort&gt;/healthcheck and answers each message with a
 * BaseWebSocketMessage JSON carrying its version.
 */
@WebSocket
public class WebsocketApplication {

    /** The password of the keystore that the agent's CertificateGenerationService writes. */
    public static final String KEYSTORE_PASSWORD = "placeholder";

    private static final String VERSION = String.valueOf(WebsocketApplication.class.getPackage().getImplementationVersion());

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("wss_configuration.xml")).getElementsByTagName("httpsPort").item(0).getTextContent().trim());
        start(port, new File("truststore.jks").getAbsolutePath()).join();
    }

    public static Server start(int port, String keyStore) throws Exception {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStoreType("JKS");
        ssl.setKeyStorePath(keyStore);
        ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
        ssl.setCertAlias("ssl");

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.register(WebsocketApplication.class);
            }
        }), "/healthcheck");
        server.setHandler(context);
        server.start();
        System.out.println("Websocket application " + VERSION + " on wss://localhost:" + port + "/healthcheck");
        return server;
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String message) throws Exception {
        System.out.println("Received: " + message);
        session.getRemote().sendString(new ObjectMapper().writeValueAsString(Collections.singletonMap("version", VERSION)));
    }
}
