/*
 * Drives the log window. A daemon thread blocks on Main.logEvents and hands each event to
 * Main.invokeLater. The event may record a log file path, append its bytes decoded as UTF-8 to the
 * text area, or, when marked show, focus the stage stored by loadScene. The show-log-file button
 * is enabled only once a path has arrived and the desktop can browse a file's directory. Its
 * tooltip shows that path or the localized no-file text.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.awt.Desktop;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Tooltip;

import se.cyvonor.carlotta.rigby.webstart.LogEvent;
import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class LogController extends AbstractController<LogPanel> {
    /**
     * Looked up once; it is empty when Desktop is unsupported or cannot open a file's directory.
     */
    private final Optional<Desktop> optionalDesktop = getDesktop();
    private final SimpleObjectProperty<Path> logFile = new SimpleObjectProperty<>();
    private final Tooltip tooltip = new Tooltip();

    public LogController() {
        super(new LogPanel());

        getRoot().styleProperty().bind(WebstartApplication.fontSizeStyle);

        // The desktop half of this condition is a constant property, since support is checked only
        // once.
        fxml().showLogFileButton.disableProperty()
                .bind(logFile.isNull().or(new SimpleBooleanProperty(optionalDesktop.isEmpty())));
        fxml().showLogFileButton.setOnAction(event -> showLogFile());
        tooltip.textProperty().bind(
                Bindings.when(logFile.isNull()).then(fxml().noLogFileSpecified).otherwise(Bindings.format("%s", logFile))
        );
        fxml().showLogFileButton.setTooltip(tooltip);

        final Runnable outputReader = () -> {
            while (true) {
                final LogEvent logEvent;
                try {
                    logEvent = Main.logEvents.take();
                } catch (final InterruptedException iEx) {
                    // An interrupt leaves the loop by rethrowing, which ends the reader thread.
                    throw new LaunchException(iEx);
                }
                Main.invokeLater(() -> {
                    logEvent.getPath().ifPresent(logFile::set);
                    logEvent.getBytes()
                            .ifPresent(bytes ->
                                    fxml().textArea.appendText(new String(bytes, StandardCharsets.UTF_8))
                            );
                    if (logEvent.isShow()) {
                        getStage().requestFocus();
                    }
                });
            }
        };

        // The thread is started from a task queued with runLater, not in the constructor itself.
        // As a daemon it does not keep the JVM alive.
        Platform.runLater(() -> {
            final Thread outputReaderThread = new Thread(outputReader, "Output Reader Thread");
            outputReaderThread.setDaemon(true);
            outputReaderThread.start();
        });
    }

    private void showLogFile() {
        // Only reachable through the button, whose binding keeps it disabled while logFile is
        // null.
        optionalDesktop.ifPresent(desktop -> desktop.browseFileDirectory(logFile.get().toFile()));
    }

    private static Optional<Desktop> getDesktop() {
        if (Desktop.isDesktopSupported()) {
            return Optional.of(Desktop.getDesktop()).filter(d -> d.isSupported(Desktop.Action.BROWSE_FILE_DIR));
        }
        return Optional.empty();
    }
}
