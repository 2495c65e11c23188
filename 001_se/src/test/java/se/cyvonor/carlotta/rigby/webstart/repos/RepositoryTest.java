/*
 * Exercises Repository on a temporary directory that every test starts with read-only. It checks
 * that existsAndIsUntamperedWith keeps only entries nothing else could have changed, and that
 * performUnlocked makes a directory writable only for the length of a call. It also checks that
 * TrashRepository moves folders even when their timestamped names are taken, and how uriToFileName
 * turns URIs into cache names. Entries are created by unlocking the directory around each
 * creation, and everything is made writable again after each test so the temporary directory can
 * be removed.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import se.cyvonor.carlotta.rigby.webstart.common.Util;

/**
 * The cache is kept read-only; entries that could have been changed behind the launcher's back are
 * deleted when met, and cache names are derived from URIs.
 */
class RepositoryTest {

    /**
     * JUnit creates a fresh directory per test and removes it afterwards, which needs the
     * writable() step below.
     */
    @TempDir
    Path dir;
    Repository repo;

    @BeforeEach
    void readOnlyRepository() {
        repo = new Repository(dir);
        // The repository is made first and its directory locked afterwards, so each test begins
        // with a read-only cache root.
        Util.makeReadOnly(dir);
    }

    @AfterEach
    void writable() throws Exception {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Symbolic links, dangling ones included, are not passed to makeWriteable; the real
            // files they pointed to are met on their own in the walk.
            paths.filter(p -> !Files.isSymbolicLink(p)).forEach(Util::makeWriteable);
        }
    }

    /**
     * Writes one character and optionally locks the file, returning the same path so it can serve
     * as a link target.
     */
    private static Path file(Path p, boolean readOnly) throws Exception {
        Files.writeString(p, "x");
        if (readOnly) {
            Util.makeReadOnly(p);
        }
        return p;
    }

    /**
     * Each case gives a name, a function that creates the entry at a path, the expected
     * tamper-check result and whether the entry remains. A read-only file and a directory pass and
     * stay. A writable file and a link to a read-only file fail and are removed, and a dangling
     * link fails but stays. A missing entry fails with nothing to remove.
     */
    static Stream<Arguments> entries() {
        return Stream.of(
                Arguments.of("read-only file", (Function<Path, Path>) p -> call(() -> file(p, true)), true, true),
                Arguments.of("writable file", (Function<Path, Path>) p -> call(() -> file(p, false)), false, false),
                Arguments.of("directory", (Function<Path, Path>) p -> call(() -> Files.createDirectory(p)), true, true),
                Arguments.of("link to a read-only file", (Function<Path, Path>) p -> call(() -> Files.createSymbolicLink(p,
                        file(p.resolveSibling("target"), true))), false, false),
                Arguments.of("dangling link", (Function<Path, Path>) p -> call(() -> Files.createSymbolicLink(p,
                        p.resolveSibling("gone"))), false, true),
                Arguments.of("missing", (Function<Path, Path>) p -> p, false, false));
    }

    interface Call<T> {
        T call() throws Exception;
    }

    /**
     * Checked failures are rethrown as IllegalStateException, so throwing creation code fits a
     * Function lambda.
     */
    static <T> T call(Call<T> c) {
        try {
            return c.call();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("entries")
    void tamperCheckDeletesWhatCouldHaveBeenChanged(String name, Function<Path, Path> create, boolean untampered,
            boolean kept) {
        RepositoryItem item = repo.item("entry");
        // The directory is unlocked only around the creation, so the check runs on a read-only
        // directory as in normal use.
        Util.makeWriteable(dir);
        create.apply(item.toPath());
        Util.makeReadOnly(dir);
        assertEquals(untampered, item.existsAndIsUntamperedWith());
        // NOFOLLOW_LINKS makes a link count by itself; following a dangling link would report its
        // missing target.
        assertEquals(kept, Files.exists(item.toPath(), LinkOption.NOFOLLOW_LINKS));
        // The check must leave the directory read-only even after deleting an entry.
        assertFalse(Files.isWritable(dir));
        // For the link case the file it pointed to must survive, so only the link itself is
        // removed.
        if (name.startsWith("link")) {
            assertTrue(Files.exists(dir.resolve("target")));
        }
    }

    @Test
    void performUnlockedRestoresReadOnlyAfterNestingAndFailure() {
        assertFalse(Files.isWritable(dir));
        repo.performUnlocked(() -> {
            assertTrue(Files.isWritable(dir));
            repo.performUnlocked(() -> assertTrue(Files.isWritable(dir)));
            // The inner call does not lock what the outer one still holds.
            assertTrue(Files.isWritable(dir));
        });
        assertFalse(Files.isWritable(dir));
        // A failure inside is passed on as the same exception type, and the directory must still
        // be read-only afterwards.
        assertThrows(IllegalStateException.class, () -> repo.performUnlocked(() -> {
            throw new IllegalStateException("failed");
        }));
        assertFalse(Files.isWritable(dir));

        // A sub-repository is created read-only, and a written file passes the tamper check.
        Repository sub = repo.item("app").asRepository();
        assertFalse(Files.isWritable(sub.dir()));
        Properties properties = new Properties();
        properties.setProperty("k", "v");
        RepositoryItem written = sub.item("client.properties");
        // write returns the path of the file it wrote.
        assertEquals(written.toPath().toString(), written.write(properties, "comment"));
        assertTrue(written.existsAndIsUntamperedWith());
        // After the write, the file, the sub-repository and the root are all read-only again.
        assertFalse(Files.isWritable(written.toPath()));
        assertFalse(Files.isWritable(sub.dir()));
        assertFalse(Files.isWritable(dir));
    }

    @Test
    void foldersOfOneNameAllReachTheTrash() throws Exception {
        // Works on the shared root instance, so the folders made here are deleted in finally to
        // leave it as found.
        RootRepository root = RootRepository.gInstance;
        TrashRepository trash = new TrashRepository(root);
        // Every trash name of the next two seconds is taken, so that each move meets a taken name,
        // as when two folders of one name reach the trash within one millisecond.
        LocalDateTime now = LocalDateTime.now();
        // Trash names carry a timestamp to the millisecond, so 2000 consecutive milliseconds cover
        // about two seconds from now.
        DateTimeFormatter millis = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss.SSS");
        trash.performUnlocked(() -> {
            for (int ms = 0; ms < 2000; ms++) {
                // Each name, like jar.deleted- followed by the formatted millisecond, gets a
                // directory holding a file, so it is occupied.
                Path taken = trash.resolve("jar.deleted-" + millis.format(now.plusNanos(ms * 1_000_000L)));
                call(() -> Files.writeString(Files.createDirectory(taken).resolve("taken"), "x"));
            }
        });
        Repository apps = new Repository(root, "trash-test");
        try {
            for (String app : new String[] { "a", "b" }) {
                // Two folders both named jar, under apps/a and apps/b, each holding a properties
                // file.
                Repository jar = new Repository(new Repository(apps, app), "jar");
                Properties properties = new Properties();
                properties.setProperty("app", app);
                jar.item("app.properties").write(properties, null);
                // Each move must succeed and remove the source even though its timestamped name is
                // taken.
                trash.moveHere(jar);
                assertFalse(Files.exists(jar.dir()));
            }
            try (Stream<Path> moved = Files.list(trash.dir())) {
                // Only the two moved folders hold app.properties, since the 2000 blockers hold
                // only a file named taken.
                assertEquals(2, moved.filter(p -> Files.exists(p.resolve("app.properties"))).count());
            }
        } finally {
            // The test folders and the trash are deleted even when an assertion failed.
            apps.delete(false);
            trash.delete(false);
        }
    }

    @ParameterizedTest
    @CsvSource({
            "http://host:8080/apps/core-1.0/lib/demo-client.jar, demo-client.jar",
            "http://host/apps/demo/carlotta-application.xml, demo-carlotta-application.xml",
            // as CacheRepository.purgeCache names an include's descriptor: the same name
            "demo/carlotta-application.xml, demo-carlotta-application.xml",
            "http://host/x/a%20b(1)%C3%A5.jar, a-b-1-å.jar",
            "mailto:someone, " })
    void uriToFileName(String uri, String name) {
        // The name is the last path segment, and the host and port are ignored.
        // carlotta-application.xml is prefixed with its parent folder. Blanks and brackets each
        // become a dash, so a b(1)å gives a-b-1-å, and the decoded å is kept. An empty CsvSource
        // value means null, so a URI without a path must give null.
        assertEquals(name, Repository.uriToFileName(URI.create(uri)));
    }
}
