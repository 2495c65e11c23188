/*
 * Checks the parts of the launcher around the list: the log window and its file, the about page
 * built from launcher.properties, the language switch and the font size kept in Preferences, the
 * client's log records and the progress page. UI state is read and changed inside fx calls that
 * return plain values for the assertions. Client records are only looked for after stopClients,
 * since they reach the launcher's log when the client's output ends.
 */
package se.cyvonor.carlotta.rigby.webstart.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.ui.LogPanel;
import se.cyvonor.carlotta.rigby.webstart.ui.LogWindow;
import se.cyvonor.carlotta.rigby.webstart.ui.ProgressItem;
import se.cyvonor.carlotta.rigby.webstart.ui.TargetSelectorController;
import se.cyvonor.carlotta.rigby.webstart.ui.TargetSelectorPanel;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;

/** The log window, the about and progress pages, language, font size and the client's log. */
class WindowJobsTest extends LauncherJobs {

    @Test
    void job8_logWindowShowsTheLaunchersLogAndNamesItsLogFile() {
        // The log window is opened, read and hidden in one fx call, so it does not stay open for
        // later tests.
        List<String> shown = fx(() -> {
            mainWindow().showLogItem.fire();
            LogPanel window = window(LogPanel.class);
            String text = window.textArea.getText();
            // The log file's path is taken from the button's tooltip. The same line must then be
            // found in that file, tying the window to the file it names.
            String file = window.showLogFileButton.getTooltip().getText();
            window.getScene().getWindow().hide();
            return List.of(text, file);
        });
        assertTrue(shown.get(0).contains("manager thread started"), shown.get(0));
        assertTrue(read(Path.of(shown.get(1))).contains("manager thread started"), shown.get(1));
    }

    @Test
    void job8_swingLogWindowsReaderDoesNotKeepTheProcessAlive() {
        // Every thread named Output Reader Thread must be a daemon, so that a reader waiting on
        // the queue cannot keep the JVM from exiting.
        new LogWindow().setSystemOutAndErr(new LinkedBlockingQueue<>());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Output Reader Thread")).allMatch(Thread::isDaemon));
    }

    @Test
    void job9_aboutPageShowsVersionBuildTimeOsAndJvm() throws Exception {
        Properties build = new Properties();
        // Version and build timestamp come from launcher.properties beside Main, the same source
        // the about page must reflect.
        try (InputStream in = Main.class.getResourceAsStream("launcher.properties")) {
            build.load(in);
        }
        // The ISO instant is converted to the system zone and cut to minutes; the about text must
        // contain it in that form.
        String buildTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .format(Instant.parse(build.getProperty("build.timestamp")).atZone(ZoneId.systemDefault()));
        backToList();
        String about = fx(() -> {
            TargetSelectorPanel<Target> window = mainWindow();
            window.aboutItem.fire();
            // Visibility is put first, so the check for "true " proves the about page is shown.
            return window.about.isVisible() + " " + text(window.about);
        });
        for (String part : List.of("true ", "(" + build.getProperty("version") + ")", buildTime, System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("java.vm.name"), System.getProperty("java.vm.version"))) {
            assertTrue(about.contains(part), part + " in " + about);
        }
        backToList();
    }

    @Test
    void job10_languageSwitchesTextsAndFontSizeIsRemembered() {
        backToList();
        List<String> texts = fx(() -> {
            TargetSelectorPanel<Target> window = mainWindow();
            window.localeItemSwedish.fire();
            String swedish = window.theButton.getText() + "|" + window.aboutItem.getText();
            // English is chosen again after Swedish, so the window ends in English for later tests
            // that match English texts.
            window.localeItemEnglish.fire();
            return List.of(swedish, window.theButton.getText() + "|" + window.aboutItem.getText());
        });
        assertEquals(List.of("Starta|Om StartaCarlotta", "Start|About StartaCarlotta"), texts);

        // The font size is saved under font-size-pt in the user preference node of the
        // controller's package.
        Preferences preferences = Preferences.userNodeForPackage(TargetSelectorController.class);
        double before = fx(() -> mainWindow().fontSizeSlider.getValue());
        // The old slider value is restored in finally, so the window and the saved preference
        // return to their old state even when an assertion fails.
        try {
            String label = fx(() -> dragFontSize(20));
            assertEquals("20 pt", label);
            assertEquals(20, preferences.getLong("font-size-pt", -1));
        } finally {
            fx(() -> dragFontSize(before));
        }
    }

    /** Moves the slider as a drag does: the value settles when the drag ends. */
    private static String dragFontSize(double points) {
        TargetSelectorPanel<Target> window = mainWindow();
        // The value is set between valueChanging true and false, and the label is read only once
        // changing has ended; 20 must read "20 pt".
        window.fontSizeSlider.setValueChanging(true);
        window.fontSizeSlider.setValue(points);
        window.fontSizeSlider.setValueChanging(false);
        return window.fontSizeLabel.getText();
    }

    @Test
    void job18_clientsLogRecordsAppearInTheLaunchersLog() {
        launch("demo");
        long pid = clients().get(0).pid();
        // The client's output is read to its end, so its records come when it quits.
        stopClients();
        awaitLog("demo client started: pid=" + pid);
        // The record must share one log line with the client's class name, which shows it was
        // logged under the client's logger.
        assertTrue(log().lines().anyMatch(line -> line.contains("demo client started: pid=" + pid)
                && line.contains("se.cyvonor.carlotta.demo.DemoClient")), "logged under the client's logger");
    }

    @Test
    void job20_progressPageFollowsTheDownloadsAndTheStart() {
        launch("notes");
        // The descriptor's download row is keyed by the app URI plus /carlotta-application.xml and
        // the app's own row by its name; both must reach COMPLETED.
        String descriptor = uri("notes") + "/carlotta-application.xml";
        // All conditions are polled together in one fx call because the page keeps updating while
        // downloads and the start go on; the main button must finally read OK.
        await("the progress page", () -> fx(() -> {
            var progress = mainWindow().progress;
            List<String> rows = progress.activityTable.getItems().stream()
                    .map(item -> ((ProgressItem) item).getId() + " " + ((ProgressItem) item).getStatus()).toList();
            return progress.isVisible() && rows.contains(descriptor + " COMPLETED") && rows.contains(name("notes") + " COMPLETED")
                    && text(progress.appTextFlow).contains(name("notes") + " started.")
                    && progress.threeWayLabel.getText().startsWith("Done: ")
                    && mainWindow().theButton.getText().equals("OK");
        }));
    }
}
