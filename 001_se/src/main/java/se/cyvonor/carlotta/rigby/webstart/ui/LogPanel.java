/*
 * Lays out the log window as a BorderPane: a read-only, monospaced TextArea fills the centre and a
 * single button sits right-aligned in a padded bar at the bottom. The button caption and the
 * no-log-file text are I18N bindings. The fields are public so LogController can wire the button
 * and append to the text area.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import se.cyvonor.carlotta.rigby.webstart.I18N;

public class LogPanel extends javafx.scene.layout.BorderPane {
    /**
     * Not displayed by this panel; LogController uses it as the button tooltip while no log file
     * is known.
     */
    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding noLogFileSpecified =
            I18N.of("No log file specified", "Ingen loggfil angiven");
    public final javafx.beans.binding.StringBinding showLogFile = I18N.of("Show log file...", "Visa loggfil...");
    public final javafx.scene.control.Button showLogFileButton;
    public final javafx.scene.control.TextArea textArea;


    public LogPanel() {

        final javafx.scene.layout.HBox hBox = new javafx.scene.layout.HBox();

        showLogFileButton = new javafx.scene.control.Button();
        showLogFileButton.setId("showLogFileButton");
        // With mnemonic parsing off, an underscore in the caption is shown as typed.
        showLogFileButton.setMnemonicParsing(false);
        showLogFileButton.textProperty().bind(showLogFile);
        hBox.getChildren().add(I18N.nodeWrapper.apply(showLogFileButton));

        javafx.scene.layout.BorderPane.setAlignment(hBox, javafx.geometry.Pos.CENTER);
        hBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        // Keeps the button at its preferred height instead of stretching it to the bar.
        hBox.setFillHeight(false);
        hBox.setStyle("-fx-padding: 1em;");
        setBottom(I18N.nodeWrapper.apply(hBox));

        textArea = new javafx.scene.control.TextArea();
        textArea.setId("textArea");
        javafx.scene.layout.BorderPane.setAlignment(textArea, javafx.geometry.Pos.CENTER);
        textArea.setEditable(false);
        textArea.setMaxHeight(Double.MAX_VALUE);
        textArea.setMaxWidth(Double.MAX_VALUE);
        // Zero minimums let the text area shrink with the pane; the 150 columns by 15 rows in its
        // style only set the preferred size.
        textArea.setMinHeight(0.0);
        textArea.setMinWidth(0.0);
        textArea.setStyle(
                "-fx-font-family: monospaced; -fx-font-size: 85%; -fx-pref-column-count: 150; -fx-pref-row-count: 15;");
        setCenter(I18N.nodeWrapper.apply(textArea));

        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
        // The inline style below also sets min height and width, and inline styles take precedence
        // over values set in code, so 10em by 40em is the effective minimum.
        setMinHeight(USE_PREF_SIZE);
        setMinWidth(USE_PREF_SIZE);
        setStyle("-fx-min-height: 10em; -fx-min-width: 40em;");
        // Resolved from the classpath root; the stylesheet must exist there, since toExternalForm
        // is called on the result of getResource.
        getStylesheets()
                .add(getClass().getResource("/se/cyvonor/carlotta/rigby/webstart/ui/CarlottaWebStart.css").toExternalForm());

    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding noLogFileSpecified() {
        return noLogFileSpecified;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding showLogFile() {
        return showLogFile;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.control.Button getShowLogFileButton() {
        return showLogFileButton;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.control.TextArea getTextArea() {
        return textArea;
    }
}
