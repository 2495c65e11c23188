/*
 * Checks the ways a client gets started: a URI given to a first launcher run, requests put on
 * WebstartApplication.requestQueue, a second launcher process that passes its arguments on, and
 * documents. Results are read from launcher exit codes and output, from files in the cache, and
 * from the confirmation count per URI. That count is sampled before a start and awaited to grow by
 * one. listedAtStart, firstLauncher and the cache snapshots after the first launcher are inherited
 * from LauncherJobs.
 */
package se.cyvonor.carlotta.rigby.webstart.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;

/** Starting clients: from a URI, a document, a second launcher, and the client's startup report. */
class StartJobsTest extends LauncherJobs {

    @Test
    void job1_windowListsTheClientsInstalledBeforeItStarted() {
        // The names listed at start must be exactly one, demo's.
        assertEquals(List.of(name("demo")), listedAtStart);
        assertEquals("StartaCarlotta", fx(() -> ((Stage) mainWindow().getScene().getWindow()).getTitle()));
    }

    @Test
    void job2_launcherStartedWithUriInstallsStartsTheClientAndExits() {
        // The launcher's output is the failure message, so a non-zero exit shows what it printed.
        assertEquals(0, firstLauncher.exit(), firstLauncher.output());
        assertTrue(firstLauncher.output().contains("shutting down after confirmed launch"), firstLauncher.output());
        // The include's descriptor, the jar it names and the icon are in the cache and the app's folder.
        for (String file : List.of("cache/core-1.0-carlotta-application.xml", "cache/demo-client.jar", "cache/icon.png",
                "/app.xml", "/jar/demo-client.jar", "/icon/icon.png", "/client.properties")) {
            // An expected entry may match as a prefix or as a suffix. The cache/ entries begin a
            // relative path, while the app-folder entries end one under an apps folder whose name
            // is not fixed.
            assertTrue(cacheAfterFirstLauncher.stream().anyMatch(p -> p.startsWith(file) || p.endsWith(file)),
                    file + " in " + cacheAfterFirstLauncher);
        }
        // The app folder is a possibly negative number and the info file carries digits, as in
        // apps/-12345/info-678.xml. job13 ties these digits to the client's pid.
        assertTrue(cacheAfterFirstLauncher.stream().anyMatch(p -> p.matches("apps/-?\\d+/info-\\d+\\.xml")),
                "the client's startup recorded: " + cacheAfterFirstLauncher);
        // Each property is matched as a substring of the whole properties text. The last one ends
        // in = and so only checks that the signature key is written, whatever its value.
        for (String property : List.of("se.cyvonor.carlotta.demo.seconds=60", "launcher.module.name=demo-client.jar",
                "launcher.module=se.cyvonor.carlotta.demo/se.cyvonor.carlotta.demo.DemoClient", "launcher.module.signature=")) {
            assertTrue(clientPropertiesAfterFirstLauncher.contains(property), property + " in " + clientPropertiesAfterFirstLauncher);
        }
    }

    @Test
    void job3_installLeavesADesktopBookmarkThatStartsTheClient() {
        // The install goes through the request queue, not a new process. The bookmark appears in
        // HOME's Desktop folder as the client's name plus .carlotta-start, and must carry the maps
        // URI in its source element.
        WebstartApplication.requestQueue.add(Request.install(uri("maps")));
        Path bookmark = HOME.resolve("Desktop").resolve(name("maps") + ".carlotta-start");
        await("the bookmark", () -> read(bookmark).contains("<source>" + uri("maps") + "</source>"));
        int before = confirmations(uri("maps"));
        // Launching the bookmark's file URI must confirm a maps start, so the bookmark alone
        // reaches the client.
        WebstartApplication.requestQueue.add(Request.launch(bookmark.toUri()));
        awaitConfirmations(uri("maps"), before + 1);
    }

    @Test
    void job12_secondLauncherHandsItsArgumentToTheRunningOneAndExits() throws Exception {
        int before = confirmations(uri("calc"));
        // A second launcher runs while the test's launcher is up. It must exit 0 after passing
        // calc on, and the running launcher confirms the start.
        Run second = runLauncher(uri("calc").toString());
        assertEquals(0, second.exit(), second.output());
        assertTrue(second.output().contains("passed on to already running launcher instance"), second.output());
        awaitConfirmations(uri("calc"), before + 1);
    }

    @Test
    void job13_clientReportsItsStartupWhichIsRecordedAndConfirmsTheLaunch() throws Exception {
        launch("demo");
        long pid = clients().get(0).pid();
        // The info file is named after the client's pid and may sit anywhere under CACHE, so the
        // whole tree is walked. try-with-resources closes the walk's stream.
        try (Stream<Path> files = Files.walk(CACHE)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().equals("info-" + pid + ".xml")), "info-" + pid + ".xml");
        }
        await("the progress page to show the start", () -> fx(() -> text(panel().progress.appTextFlow))
                .contains(name("demo") + " started."));
    }

    @Test
    void job15_documentWithDispositionGoesToTheRunningClient() throws Exception {
        launch("demo");
        // The document names the demo URI with "open" while demo runs. The second launcher must
        // exit 0 without starting a second client.
        Path doc = startDocument("report.carlotta-start", uri("demo"), "open");
        Run second = runLauncher(doc.toString());
        assertEquals(0, second.exit(), second.output());
        assertEquals(1, clients().size());
        // The client's records reach the launcher's log when its output ends.
        stopClients();
        awaitLog("asked to open document: " + doc);
    }

    @Test
    void job19_documentPathSplitAtBlanksIsPutBackTogether() throws Exception {
        Path doc = startDocument("my  notes/start notes.carlotta-start", uri("notes"), null);
        int before = confirmations(uri("notes"));
        // Splitting at runs of blanks turns the path into three arguments ending in my,
        // notes/start and notes.carlotta-start. The split loses the double blank, so joining with
        // single blanks would not give the exact path that the logged launch args must show.
        Run second = runLauncher(doc.toString().split(" +"));
        assertEquals(0, second.exit(), second.output());
        assertTrue(second.output().contains("parsed launch args: [" + doc + "]"), second.output());
        awaitConfirmations(uri("notes"), before + 1);
    }
}
