package pl.gov.lanvera.wss.websocket.messages;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A websocket message carrying the version of the side that sends it.
 */
public class BaseWebSocketMessage {

    private final String version;

    /**
     * A single-argument constructor binds as a property only when it is marked so.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public BaseWebSocketMessage(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
