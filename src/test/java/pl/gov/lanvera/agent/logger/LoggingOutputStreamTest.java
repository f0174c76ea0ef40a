/*
 * Feeds bytes to LoggingOutputStream and checks the mocked logger's calls. The first test covers
 * CRLF and LF endings, an empty line, and a partial line held through flush until close. The
 * second checks that redirected System.out and System.err reach info and error.
 */
package pl.gov.lanvera.agent.logger;

import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.slf4j.Logger;

class LoggingOutputStreamTest {

    private final Logger logger = mock(Logger.class);

    @Test
    void eachEndedLineIsLoggedWithoutItsLineEnd() throws IOException {
        LoggingOutputStream stream = new LoggingOutputStream(logger, LoggingOutputStream.LogLevel.INFO);

        // Gives "first" with its '\r' dropped, then "second", then "" from the second '\n'; "thi"
        // stays buffered.
        stream.write("first\r\nsecond\n\nthi".getBytes());
        InOrder order = inOrder(logger);
        order.verify(logger).info("first");
        order.verify(logger).info("second");
        order.verify(logger).info("");
        stream.write("rd".getBytes());
        // flush does nothing here, so "third" is still held and nothing more is logged.
        stream.flush();
        verifyNoMoreInteractions(logger);

        stream.close();
        // close emits the held partial line as "third".
        verify(logger).info("third");
    }

    @Test
    void redirectedOutputIsLoggedAtInfoAndErrorsAtError() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        try {
            LoggingOutputStream.redirectSysOutAndSysErr(logger);
            // println ends lines with the platform line separator, and a trailing '\r' is dropped,
            // so the expected text is the same on every platform.
            System.out.println("to out");
            System.err.println("to err");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        verify(logger).info("to out");
        verify(logger).error("to err");
        verifyNoMoreInteractions(logger);
    }
}
