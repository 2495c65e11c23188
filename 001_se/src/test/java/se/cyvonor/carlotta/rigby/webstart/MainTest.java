/*
 * Checks how Main rebuilds a document path whose blanks were lost when the launch arguments were
 * split, and how reconstructSplitPath finds every existing file whose name matches the parts
 * joined by runs of blanks. Each test creates real files under the JUnit temporary directory, so
 * the matching runs against the disk.
 */
package se.cyvonor.carlotta.rigby.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: a document path that arrives split at blanks is put back together.
 */
class MainTest {

    @TempDir
    Path dir;

    @Test
    void splitDocumentPathIsReconstructed() throws Exception {
        // The directory name holds two blanks and parentheses, so joining the split arguments with
        // one blank would not find it; the file must exist for the rebuilt path to match.
        Path doc = Files.createDirectories(dir.resolve("My  Dir (2)")).resolve("a b.carlotta-start");
        Files.writeString(doc, "<carlotta-start/>");
        assertEquals(List.of(doc.toString()), Main.parseLaunchArguments(dir + "/My", "Dir", "(2)/a", "b.carlotta-start"));
        // A file: URI prefix on the first part is accepted as well, and the result is the plain
        // path, not the URI.
        assertEquals(List.of(doc.toString()), Main.parseLaunchArguments("file://" + dir + "/My", "Dir", "(2)/a", "b.carlotta-start"));
        // One argument and URIs are taken as they are.
        assertEquals(List.of(dir + "/My"), Main.parseLaunchArguments(dir + "/My"));
        // An http URI is joined with one blank instead of being looked up on disk.
        assertEquals(List.of("http://host/apps/my app"), Main.parseLaunchArguments("http://host/apps/my", "app"));
        assertEquals(List.of(), Main.parseLaunchArguments());
    }

    @Test
    void namesDifferingOnlyInBlanksGiveSeveralCandidatesAndMissingOnesNone() throws Exception {
        Files.writeString(dir.resolve("a b.txt"), "");
        Files.writeString(dir.resolve("a   b.txt"), "");
        Files.writeString(dir.resolve("ab.txt"), "");
        List<Path> parts = Stream.of(dir + "/a", "b.txt").map(Path::of).collect(Collectors.toList());
        // Candidates may come back in any order, so both sides are compared as sets; "ab.txt" is
        // not a candidate, since parts joined with no blank do not count.
        assertEquals(Set.of(dir.resolve("a b.txt"), dir.resolve("a   b.txt")), Set.copyOf(Main.reconstructSplitPath(Path.of(""), parts)));
        // A first part naming no existing file gives an empty list.
        assertEquals(List.of(), Main.reconstructSplitPath(Path.of(""), List.of(Path.of(dir + "/x"), Path.of("b.txt"))));
    }
}
