package se.cyvonor.carlotta.rigby.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;

/**
 * Job 2: descriptors with includes are combined into one application.
 */
class CombinerTest {

    static Application app(String body) {
        try {
            return Application.fromDocument(new SAXBuilder().build(new StringReader(
                    "<carlotta-application>" + body + "</carlotta-application>")));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static final String BASE = "http://host:8080/apps/";

    /** Descriptors by include name, as the server stand-in serves them under BASE. */
    private static Application combine(Map<String, String> descriptors, List<URI> fetched) {
        return Combiner.combine(uri -> {
            fetched.add(uri);
            String name = uri.toString().substring(BASE.length()).replace("/carlotta-application.xml", "");
            return descriptors.containsKey(name) ? app(descriptors.get(name)) : null;
        }, URI.create(BASE + "demo"));
    }

    @Test
    void includesAreMergedDepthFirstAndSameNamedJarsKeepTheFirst() {
        List<URI> fetched = new ArrayList<>();
        Application result = combine(Map.of(
                "demo", "<include>core-1.0</include><include>extra</include><icon><uri>icon.png</uri></icon>"
                        + "<jar><uri>lib/a.jar</uri></jar><entryPoint>m/m.Main</entryPoint>"
                        + "<property><name>p</name><value>1</value></property>",
                "core-1.0", "<include>base</include><jar><uri>a.jar</uri></jar><jar><uri>core.jar</uri></jar>"
                        + "<entryPoint>other/o.Main</entryPoint><property><name>p</name><value>2</value></property>",
                "base", "<jar><uri>http://elsewhere/base.jar</uri></jar>",
                "extra", "<jar><uri>x/core.jar</uri></jar><jar><uri>x.jar</uri></jar>"), fetched);

        assertEquals(List.of("demo", "core-1.0", "base", "extra").stream()
                .map(n -> URI.create(BASE + n + "/carlotta-application.xml")).collect(Collectors.toList()), fetched);
        assertEquals(List.of("demo", "core-1.0", "base", "extra"), result.getIncludes());
        assertEquals(URI.create(BASE + "demo"), result.getId());
        assertEquals(List.of(BASE + "demo/lib/a.jar", BASE + "core-1.0/core.jar", "http://elsewhere/base.jar",
                BASE + "extra/x.jar"), result.getJars().stream().map(Resource::getUri).map(URI::toString)
                        .collect(Collectors.toList()));
        assertEquals(URI.create(BASE + "demo/icon.png"), result.getIcons().get(0).getUri());
        assertEquals("m/m.Main", result.getEntryPoint());
        assertEquals(Map.of("p", List.of("1", "2")), result.getProperties());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "an include reached twice | <include>core</include><include>extra</include> | <include>core</include> | already visited",
            "an absolute include | <include>http://evil/x</include> | | could not get include-uri",
            "a missing include | <include>gone</include> | | could not get app resource" })
    void combiningIsRefused(String name, String demo, String extra, String reason) {
        LaunchException ex = assertThrows(LaunchException.class, () -> combine(Map.of("demo", demo,
                "core", "", "extra", extra == null ? "" : extra), new ArrayList<>()));
        assertTrue(ex.getMessage().contains(reason), ex.getMessage());
    }
}
