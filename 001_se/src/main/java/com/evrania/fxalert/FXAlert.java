package com.evrania.fxalert;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;

/**
 * Entry point for alerts: each kind gives an {@link AlertBuilder} around a new {@link Alert} with
 * that kind's {@link FXIcons} graphic and the launcher's stylesheet.
 */
public class FXAlert {
    private static final String STYLESHEET = "/se/cyvonor/carlotta/rigby/webstart/ui/CarlottaWebStart.css";

    private FXAlert() {
    }

    public static AlertBuilder info() {
        return of(Alert.AlertType.INFORMATION, FXIcons.getInfo());
    }

    public static AlertBuilder confirm() {
        return of(Alert.AlertType.CONFIRMATION, FXIcons.getConfirm());
    }

    public static AlertBuilder error() {
        return of(Alert.AlertType.ERROR, FXIcons.getError());
    }

    private static AlertBuilder of(Alert.AlertType type, Label graphic) {
        Alert alert = new Alert(type);
        alert.getDialogPane().getStylesheets().add(FXAlert.class.getResource(STYLESHEET).toExternalForm());
        return new AlertBuilder(alert).withGraphic(graphic);
    }
}
