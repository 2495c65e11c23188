/*
 * Checks composeAppName and formatSize on sample inputs.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Names shown in the list and written as the client's appName, and sizes on the progress page.
 */
class UtilTest {

    @ParameterizedTest
    @CsvSource({
            "http://host:8080/apps/demo/, demo@host",
            "http://host/apps/start.carlotta-start, start@host",
            "http://host/apps/.hidden, .hidden@host",
            "file:/tmp/doc%20one.xml, doc one",
            "http://host, host" })
    void composeAppName(String uri, String name) {
        assertEquals(name, Util.composeAppName(URI.create(uri)));
    }

    @ParameterizedTest
    @CsvSource({ "1023, 1023 B", "1024, 1.0 KB", "1572864, 1.5 MB", "9223372036854775807, 8.0 EB" })
    void formatSize(long size, String text) {
        // The decimal separator follows the default locale, so commas are turned into points;
        // Long.MAX_VALUE reaches the largest unit, 8.0 EB.
        assertEquals(text, Util.formatSize(size).replace(',', '.'));
    }
}
