package se.cyvonor.carlotta.rigby.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.Util;

/**
 * Running clients (jobs 6, 7, 12-14): a recorded instance counts only while its process lives,
 * and a startup report is refused unless it names a live process and an installed client.
 */
class InstanceTest {

    @TempDir
    Path dir;

    private Instance read(long pid, Long startTime) throws Exception {
        Path file = dir.resolve("info-" + pid + ".xml");
        Files.writeString(file, "<instance><pid>" + pid + "</pid>"
                + (startTime == null ? "" : "<startTime>" + startTime + "</startTime>") + "<imcPort>1234</imcPort></instance>");
        return Instance.fromURI(file.toUri());
    }

    @Test
    void validOnlyForTheLiveProcessThatWasRecorded() throws Exception {
        Instance live = new Instance(ProcessHandle.current(), 1234, null);
        assertTrue(live.isValid());
        Path file = dir.resolve("info.xml");
        live.write(element -> Util.writeToFile(element, file));
        Instance readBack = Instance.fromURI(file.toUri());
        assertEquals(live, readBack);
        assertTrue(readBack.isValid());

        long pid = ProcessHandle.current().pid();
        long start = live.getRecordedStartTime();
        // A reused pid: same number, other start time.
        assertFalse(read(pid, start + 1).isValid());
        assertFalse(read(pid, null).isValid());
        Process ended = new ProcessBuilder("sleep", "60").start();
        long endedStart = ended.toHandle().info().startInstant().orElseThrow().toEpochMilli();
        ended.destroy();
        ended.waitFor();
        assertFalse(read(ended.pid(), endedStart).isValid());
    }

    static Stream<Arguments> refusedReports() {
        String pid = String.valueOf(ProcessHandle.current().pid());
        return Stream.of(
                Arguments.of(Map.of("cmd", "startup", "pid", "x", "port", "1", "appKey", "1"), "must specify pid, port, appKey"),
                Arguments.of(Map.of("cmd", "startup", "pid", pid, "appKey", "1"), "must specify pid, port, appKey"),
                Arguments.of(Map.of("cmd", "startup", "pid", String.valueOf(Integer.MAX_VALUE), "port", "1", "appKey", "1"),
                        "could not get processhandle"),
                Arguments.of(Map.of("cmd", "startup", "pid", pid, "port", "1", "appKey", "-42"),
                        "could not get application for appKey=-42"));
    }

    @ParameterizedTest
    @MethodSource("refusedReports")
    void startupReportIsRefused(Map<String, String> request, String reason) {
        Storage storage = new Storage(null) {
            @Override
            public Optional<Application> lookup(int appKey) {
                return Optional.empty();
            }

            @Override
            public void save(Application app, Instance info) {
                throw new AssertionError("a refused report is not recorded");
            }
        };
        Map<String, String> reply = new StartupHandler(storage).apply(request);
        assertEquals(1, reply.size(), reply.toString());
        assertTrue(reply.get("error").startsWith(reason), reply.toString());
    }
}
