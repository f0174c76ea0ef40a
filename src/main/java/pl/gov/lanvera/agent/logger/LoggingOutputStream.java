package pl.gov.lanvera.agent.logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;

/**
 * Writes each line it receives to a logger at its level. A line ends with '\n' (a '\r' before it
 * is dropped); a line not yet ended waits for its end, or for close.
 */
public class LoggingOutputStream extends OutputStream {

    public enum LogLevel {
        INFO, ERROR
    }

    private final Logger logger;
    private final LogLevel level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, LogLevel level) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * Sends System.out to the logger at INFO and System.err at ERROR.
     */
    public static void redirectSysOutAndSysErr(Logger logger) {
        System.setOut(new PrintStream(new LoggingOutputStream(logger, LogLevel.INFO), true));
        System.setErr(new PrintStream(new LoggingOutputStream(logger, LogLevel.ERROR), true));
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            logLine();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void close() {
        if (line.size() > 0) {
            logLine();
        }
    }

    private void logLine() {
        String text = new String(line.toByteArray(), Charset.defaultCharset());
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (level == LogLevel.ERROR) {
            logger.error(text);
        } else {
            logger.info(text);
        }
    }
}
