/*
 * Feeds drainXml a stream that mixes java.util.logging XML records with plain lines, and checks
 * what reaches the loggers. drain attaches one capturing handler to the client's logger, the
 * drain's own logger and the status logger before draining, and removeCapture detaches it after
 * each test so that later tests are not affected. Each captured record is flattened to "logger
 * level message" for comparison.
 */
package se.cyvonor.carlotta.rigby.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Job 18: what a client prints, XML log records from the runtime and plain lines alike, goes into
 * the launcher's log under the client's logger names and levels.
 */
class OutputDrainingThreadTest {

    /**
     * Status lines that name a class, here x.Y, are expected under this drainer's class name with
     * that class in braces.
     */
    private static final String STATUS_LOGGER = OutputDrainingThread.class.getName() + "{x.Y}";
    private final List<String> logged = new ArrayList<>();
    private final List<Logger> loggers = new ArrayList<>();
    /**
     * Only records what is published; flush and close have nothing to release.
     */
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getLoggerName() + " " + record.getLevel() + " " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private void drain(String output) throws Exception {
        for (String name : List.of("t.client", "test.drain", STATUS_LOGGER)) {
            Logger logger = Logger.getLogger(name);
            logger.addHandler(capture);
            loggers.add(logger);
        }
        // The test requires drainXml to return true for this input.
        assertTrue(OutputDrainingThread.drainXml(new BufferedReader(new StringReader(output)),
                LoggerFactory.getLogger("test.drain")));
    }

    @AfterEach
    void removeCapture() {
        loggers.forEach(logger -> logger.removeHandler(capture));
    }

    /**
     * The XMLFormatter writes this logger name, the level, the message and any exception into the
     * stream.
     */
    private static LogRecord record(Level level, String message, Throwable thrown) {
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName("t.client");
        record.setThrown(thrown);
        return record;
    }

    @Test
    void xmlRecordsAndPlainLinesAreLogged() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new XMLFormatter());
        handler.publish(record(Level.INFO, "client started", null));
        // Flushing writes the INFO record's XML into out before the raw lines, so the expected
        // order holds.
        handler.flush();
        // The second raw line has the shape of a status line: a time, "|-WARN in", a class name, "
        // - " and the text.
        out.write("plain line\n14:05:09,123 |-WARN in x.Y - status text\n".getBytes(StandardCharsets.UTF_8));
        handler.publish(record(Level.SEVERE, "client failed", new IOException("disk <full>")));
        handler.publish(record(Level.WARNING, "low memory", null));
        // close flushes and writes the formatter's tail, which ends the XML log document.
        handler.close();

        drain(out.toString(StandardCharsets.UTF_8));

        // Five entries: the three records, the plain line and the status line.
        assertEquals(5, logged.size(), logged.toString());
        assertTrue(logged.get(0).startsWith("t.client INFO client started {"), logged.get(0));
        // The record's time is appended as "[original timestamp: ...]"; the check requires only
        // that it begins with 20.
        assertTrue(logged.get(0).contains("[original timestamp: 20"), logged.get(0));
        assertEquals("test.drain INFO unsolicited text: plain line", logged.get(1));
        // The status WARN is logged at WARNING, and the original time 14:05:09,123 is kept at the
        // end of the message.
        assertTrue(logged.get(2).startsWith(STATUS_LOGGER + " WARNING status text [original timestamp: "), logged.get(2));
        assertTrue(logged.get(2).endsWith("14:05:09,123]"), logged.get(2));
        // The exception is appended with its stack trace, each frame indented four spaces,
        // starting at this test method; the angle brackets in its message come through the XML
        // escaping unchanged.
        assertTrue(logged.get(3).startsWith("t.client SEVERE client failed {exception=java.io.IOException: disk <full>\n"
                + "    at " + getClass().getName() + ".xmlRecordsAndPlainLinesAreLogged:"), logged.get(3));
        assertTrue(logged.get(4).startsWith("t.client WARNING low memory"), logged.get(4));
    }
}
