package com.evrania.fxalert;

import javafx.scene.control.Label;

/**
 * Obtains icons used as graphics in the
 * {@link FXAlert} represents.
 */
public class FXIcons {
    /**
     * @return Icon used to represent information {@link Alert}s
     */
    public static Label getInfo() {
        return getIcon("alert", "information", "dialog-pane");
    }

    /**
     * @return Icon used to represent confirm boxes
     */
    public static Label getConfirm() {
        // Unlike the other icons, this one carries the choice-dialog class instead of the alert
        // classes.
        return getIcon("choice-dialog", "dialog-pane");
    }

    /**
     * @return Icon used to represent error {@link Alert}s
     */
    public static Label getError() {
        return getIcon("alert", "error", "dialog-pane");
    }

    /**
     * @return Icon used to represent warning {@link Alert}s
     */
    public static Label getWarn() {
        return getIcon("alert", "warning", "dialog-pane");
    }

    /**
     * The label has no text or image; its look comes only from stylesheet rules matching these
     * style classes, in a fixed 48x48 box.
     */
    private static Label getIcon(String... s) {
        Label l = new Label();
        l.getStyleClass().addAll(s);
        l.setPrefSize(48.0, 48.0);
        return l;
    }
}
