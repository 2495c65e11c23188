/*
 * Drives the launcher under test through its request queue and checks the dialogs and log lines
 * produced for an untrusted HTTPS server and for each kind of failed start. The LauncherJobs
 * helpers wait for each dialog, read its title and text, and press its buttons on the FX thread.
 */
package se.cyvonor.carlotta.rigby.webstart.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;

/** What the user is asked and told when a server can't be trusted or a start fails. */
class FailureJobsTest extends LauncherJobs {

    @Test
    void job16_untrustedHttpsCertificateIsAskedForAndKeptOnlyWhenAccepted() {
        // The dialog is expected to call this HTTPS server's certificate self-signed.
        URI vault = URI.create("https://127.0.0.1:" + httpsPort + "/vault");
        WebstartApplication.requestQueue.add(Request.install(vault));
        DialogPane question = dialog();
        String asked = dialogText(question);
        for (String part : List.of("Invalid certificate!", "The certificate for 127.0.0.1:" + httpsPort + " is invalid!", "self-signed",
                "Do you want to trust this certificate anyway?")) {
            assertTrue(asked.contains(part), part + " in " + asked);
        }
        // Refusing leads to a second dialog saying no secure connection can be made, and no
        // truststore file may be written.
        press(question, ButtonData.NO);
        DialogPane refusal = dialog();
        String refused = dialogText(refusal);
        assertTrue(refused.contains("Can't establish secure connection to 127.0.0.1:" + httpsPort)
                && refused.contains("The certificate is not trusted."), refused);
        press(refusal, ButtonData.OK_DONE);
        assertFalse(Files.exists(CACHE.resolve("truststore")));

        // The same request asks again, because nothing was kept; accepting installs vault and
        // writes the truststore.
        WebstartApplication.requestQueue.add(Request.install(vault));
        press(dialog(), ButtonData.YES);
        await("vault installed", () -> fx(() -> mainWindow().targetListView.getItems().stream()
                .anyMatch(t -> t.getSource().equals(vault))));
        assertTrue(Files.exists(CACHE.resolve("truststore")));
    }

    @Test
    void job17_failuresAreReportedInADialogAndTheLog() {
        String port = String.valueOf(httpPort);
        // Causes in order: a port nothing listens on, a path with no descriptor, a server whose
        // signature header fails to verify, a descriptor naming the runtime Carlotta2, and a
        // descriptor that is not XML.
        String[][] cases = { // the client, the dialog's title, its text, the log's line
            {"http://127.0.0.1:" + deadPort + "/demo", "Connection problem", "Can't establish connection to 127.0.0.1:" + deadPort, null},
            {uri("nothing").toString(), "Connection problem",
                "Failed to download the resource http://127.0.0.1:" + port + "/nothing/carlotta-application.xml", null},
            {"http://127.0.0.1:" + badSignaturePort + "/demo", "Validation problem", "The signature for the resource", null},
            {uri("noruntime").toString(), "Missing CarlottaRuntime application", "The Carlotta2 application is not installed.", null},
            {uri("broken").toString(), "Startup problem", "An unexpected error occurred", "unexpected launch error"},
        };
        for (String[] c : cases) {
            WebstartApplication.requestQueue.add(Request.install(URI.create(c[0])));
            DialogPane report = dialog();
            String text = dialogText(report);
            // dialogText puts the window title first, so startsWith checks the title.
            assertTrue(text.startsWith(c[1]) && text.contains(c[2]), c[0] + ": " + text);
            press(report, ButtonData.OK_DONE);
            // Each case waits for its log line before the next request is queued.
            awaitLog(c[3] == null ? "report message: " + c[2] : c[3]);
        }
    }
}
