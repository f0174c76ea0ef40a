/*
 * Checks a peer with one WebSocket round trip. On connect it sends a JSON message carrying the
 * local version. On the first text reply it compares the peer's version, warns on a mismatch and
 * closes the session normally. Any close, from either side, counts down a one-shot latch that
 * callers wait on through awaitClose. Errors are only logged and do not release the latch
 * themselves.
 */
package pl.gov.lanvera.agent.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.websocket.mapper.CustomObjectMapper;
import pl.gov.lanvera.wss.AppInfo;
import pl.gov.lanvera.wss.websocket.messages.BaseWebSocketMessage;
import pl.wavesoftware.eid.exceptions.Eid;

@WebSocket
public class WebSocketHealthCheckClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketHealthCheckClient.class);
    /**
     * Count of one: the first onClose releases waiters, and later closes change nothing.
     */
    private final CountDownLatch closeLatch;
    private Session session;
    private int count = 0;
    protected CustomObjectMapper customObjectMapper;

    public WebSocketHealthCheckClient() {
        this.closeLatch = new CountDownLatch(1);
        this.customObjectMapper = new CustomObjectMapper();
    }

    /**
     * Returns false if the timeout passes before the connection closes.
     */
    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
        return this.closeLatch.await(duration, unit);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        LOGGER.debug(new Eid("20160407:022705")
                .makeLogMessage("Connection closed: %d - %s%n", statusCode, reason));
        this.session = null;
        this.closeLatch.countDown();
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        LOGGER.debug(new Eid("20160407:022904")
                .makeLogMessage("Healthcheck connection made"));
        this.session = session;
        // send blocks this connect callback for up to five seconds while the write completes.
        send();
    }

    @OnWebSocketMessage
    public void onMessage(String msg)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        BaseWebSocketMessage message
                = customObjectMapper.getMapper().readValue(msg, BaseWebSocketMessage.class);
        // equalsIgnoreCase is called on the local version, so a missing version in the reply
        // produces the mismatch warning rather than an exception.
        if (!AppInfo.getVersion().equalsIgnoreCase(message.getVersion())) {
            LOGGER.warn(new Eid("20160411:093736")
                    .makeLogMessage("Healthcheck version mismatch"));
        }
        LOGGER.debug(new Eid("20160407:022904")
                .makeLogMessage("Healthcheck response received"));
        // A normal close triggers onClose, which is what releases awaitClose.
        session.close(StatusCode.NORMAL, "Communication succesfull");
    }

    @OnWebSocketError
    public void onError(Throwable cause) throws Throwable {
        LOGGER.warn(new Eid("20160412:032723")
                .makeLogMessage("Healthcheck connection failed. Cause: %s", cause.getLocalizedMessage()));
    }

    private void send() {
        try {
            BaseWebSocketMessage message = new BaseWebSocketMessage(AppInfo.getVersion());
            Future<Void> fut = this.session.getRemote().sendStringByFuture(customObjectMapper.getMapper().writeValueAsString(message));
            // A timeout or write failure is caught and logged below, and count is incremented only
            // after the write is confirmed.
            fut.get(5, TimeUnit.SECONDS);
            count++;
        } catch (ExecutionException | InterruptedException | JsonProcessingException
                | TimeoutException e) {
            LOGGER.error(new Eid("20160407:025312")
                    .makeLogMessage("Healthcheck message send failed"), e);
        }
    }
}
