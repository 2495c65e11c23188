package com.evrania.fxalert;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Fluent setup of one {@link Alert}; each with-method returns {@code this}.
 */
public class AlertBuilder {
    private final Alert alert;

    public AlertBuilder(Alert alert) {
        this.alert = alert;
    }

    public AlertBuilder withText(String content) {
        alert.setContentText(content);
        return this;
    }

    public AlertBuilder withText(String title, String content) {
        alert.setTitle(title);
        return withText(content);
    }

    public AlertBuilder withText(String title, String header, String content) {
        alert.setHeaderText(header);
        return withText(title, content);
    }

    public AlertBuilder withTextFormat(String format, Object... args) {
        return withText(String.format(format, args));
    }

    public AlertBuilder withContent(Node content) {
        alert.getDialogPane().setContent(content);
        return this;
    }

    public AlertBuilder withGraphic(Node graphic) {
        alert.setGraphic(graphic);
        return this;
    }

    public AlertBuilder withButtonTypes(ButtonType... buttonTypes) {
        alert.getButtonTypes().setAll(buttonTypes);
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    /**
     * Must be called on the JavaFX application thread.
     */
    public Optional<ButtonType> showAndWait() {
        return alert.showAndWait();
    }
}
