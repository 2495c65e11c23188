/*
 * Checks that an application descriptor survives a write and read unchanged, how merge combines
 * descriptors and resolve makes their URIs absolute, and which platform attributes match the
 * current platform. sample builds a descriptor with every list filled, a nested runtime item
 * carrying a signature, and sorted properties; the first two tests start from it, the third from
 * bare XML elements.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import se.cyvonor.carlotta.rigby.webstart.Platform;
import se.cyvonor.carlotta.rigby.webstart.repos.ApplicationRepository;

/**
 * The application descriptor: written to XML and read back unchanged (its hash names its
 * directory and is the appKey of job 13), merged and resolved for job 2, and filtered by platform.
 */
class ApplicationTest {

    /**
     * The collections are mutable so that a test can change a sample, as the put into its
     * properties does later.
     */
    private static Application sample() {
        CarlottaRuntimeResource runtime = new CarlottaRuntimeResource(URI.create("rt/runtime.tgz"), new byte[] { 1, 2 },
                Set.of("WINDOWS"), "Carlotta/carlotta-runtime");
        // The bin item has no signature and a child that has one, so both nesting and a null
        // signature go through the XML.
        RuntimeItem dir = new RuntimeItem("bin", null, false);
        dir.addChild(new RuntimeItem("java", "c2ln", true));
        runtime.addRuntimeItem(dir);
        Map<String, List<String>> properties = new TreeMap<>(Map.of("a", List.of("1", "2"), "b", List.of("x")));
        return new Application(URI.create("http://host/apps/demo"),
                new ArrayList<>(List.of(new RuntimeResource(URI.create("jre.zip"), null, new TreeSet<>(Set.of("MACOS")), "bin/java"))),
                new ArrayList<>(List.of(runtime)),
                new ArrayList<>(List.of(new Resource(URI.create("icon.png"), null, "icon", null))),
                new ArrayList<>(List.of(new Resource(URI.create("lib/a.jar"), new byte[] { 9, 8, 7 }, "jar", null))),
                "m/m.Main", new ArrayList<>(List.of("-Xmx1g")), new ArrayList<>(List.of("--fast")), properties,
                new ArrayList<>(List.of("core-1.0")));
    }

    @Test
    void writtenAndReadBackIsEqualWithTheSameHash() {
        Application app = sample();
        AtomicReference<Element> written = new AtomicReference<>();
        // write hands its root element to a consumer; the AtomicReference keeps it for reading
        // back.
        app.write(written::set);
        Application read = Application.fromDocument(new Document(written.get()));
        assertEquals(app, read);
        // Equality alone does not prove this, so hashCode is compared separately.
        assertEquals(app.hashCode(), read.hashCode());
        assertEquals("c2ln", read.getCarlottaRuntimes().get(0).getRuntimeItems().get(0).getChildren().get(0).getSignature());

        // A root named carlotta-start is not a descriptor, and the message must name the root that
        // was found.
        LaunchException wrongRoot = assertThrows(LaunchException.class,
                () -> Application.fromDocument(new Document(new Element("carlotta-start"))));
        assertTrue(wrongRoot.getMessage().contains("carlotta-start"));
    }

    @Test
    void mergeAppendsAndKeepsTheFirstEntryPointWhileResolveMakesUrisAbsolute() {
        // Only the source is set and every list is null, so merge must cope with null lists in the
        // target.
        Application target = new Application(URI.create("http://host/apps/demo"), null, null, null, null, null, null,
                null, null, null);
        Application first = sample();
        first.resolve(URI.create("http://host/apps/demo/carlotta-application.xml"));
        target.merge(first);
        Application second = sample();
        second.getProperties().put("c", new ArrayList<>(List.of("3")));
        // This merge brings the entry point other/o.Main, but the target keeps m/m.Main, which
        // came first.
        target.merge(new Application(null, null, null, null, null, "other/o.Main", null, null, null, null));
        target.merge(second);

        assertEquals("m/m.Main", target.getEntryPoint());
        // Jars from first (resolved) and second (unresolved) are appended in merge order, with no
        // duplicates removed.
        assertEquals(List.of(URI.create("http://host/apps/demo/lib/a.jar"), URI.create("lib/a.jar")),
                target.getJars().stream().map(Resource::getUri).toList());
        assertEquals(URI.create("http://host/apps/demo/rt/runtime.tgz"), target.getCarlottaRuntimes().get(0).getUri());
        // Lists under the same key are concatenated in merge order; c comes only from second.
        assertEquals(Map.of("a", List.of("1", "2", "1", "2"), "b", List.of("x", "x"), "c", List.of("3")),
                target.getProperties());
        assertEquals(List.of("core-1.0", "core-1.0"), target.getIncludes());
        // Merging second leaves its own property lists unchanged.
        assertEquals(Map.of("a", List.of("1", "2"), "b", List.of("x"), "c", List.of("3")), second.getProperties());
        // A relative base cannot make anything absolute, so resolve rejects it.
        assertThrows(LaunchException.class, () -> second.resolve(URI.create("relative/")));
    }

    @ParameterizedTest
    @CsvSource({ "'', true", "WINDOWS, true", "'MACOS,WINDOWS', true", "MACOS, false" })
    void resourcesMatchTheCurrentPlatform(String platforms, boolean matching) {
        // Skipped on macOS, because the test expects the current platform to be WINDOWS.
        assumeFalse(System.getProperty("os.name").toLowerCase().contains("mac"));
        // Any OS other than macOS counts as Windows.
        assertEquals(Platform.WINDOWS, ApplicationRepository.getCurrentPlatform());
        // A bare jar element; when present, the platform attribute is a comma-separated list.
        Element jar = new Element("jar").addContent(new Element("uri").setText("a.jar"));
        if (!platforms.isEmpty()) {
            jar.setAttribute("platform", platforms);
        }
        // Worked cases: no attribute matches any platform, a list containing WINDOWS matches, and
        // MACOS alone does not.
        assertEquals(matching, ApplicationRepository.matchingPlatform(Resource.fromElement(jar)));
    }
}
