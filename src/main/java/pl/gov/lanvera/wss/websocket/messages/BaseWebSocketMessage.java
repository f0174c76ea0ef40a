package pl.gov.lanvera.wss.websocket.messages;

/**
 * A websocket message carrying the version of the side that sends it.
 */
public class BaseWebSocketMessage {

    private final String version;

    public BaseWebSocketMessage(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
