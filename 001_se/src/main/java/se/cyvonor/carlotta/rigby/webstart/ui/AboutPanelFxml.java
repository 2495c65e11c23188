package se.cyvonor.carlotta.rigby.webstart.ui;

import se.cyvonor.carlotta.rigby.webstart.I18N;

public abstract class AboutPanelFxml extends javafx.scene.layout.HBox {
    /**
     * These three are the caption bindings for the grid's left column; each I18N.of call here is
     * given the same text twice.
     */
    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding jvmStr = I18N.of("JVM", "JVM");
    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding osStr = I18N.of("OS", "OS");
    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding versionStr = I18N.of("Version", "Version");
    /**
     * Assigned once in the constructor, so they are ready for a subclass constructor to use once
     * super returns.
     */
    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.control.Label carlottaIconLabel;
    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.control.Label copyrightLabel;
    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.text.Text versionText;
    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.text.Text osText;
    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.text.Text jvmText;

    protected AboutPanelFxml() {

        final javafx.scene.layout.VBox labelBox = new javafx.scene.layout.VBox();

        carlottaIconLabel = new javafx.scene.control.Label();
        carlottaIconLabel.setId("carlottaIconLabel");
        labelBox.getChildren().add(I18N.nodeWrapper.apply(carlottaIconLabel));

        copyrightLabel = new javafx.scene.control.Label();
        copyrightLabel.setId("copyrightLabel");
        copyrightLabel.setAlignment(javafx.geometry.Pos.CENTER);
        // Places any graphic above the text; no graphic is set on this label here.
        copyrightLabel.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        // Unbounded maxima let the VBox stretch the label to the column width, where wrapText
        // breaks long text into centred lines.
        copyrightLabel.setMaxHeight(Double.MAX_VALUE);
        copyrightLabel.setMaxWidth(Double.MAX_VALUE);
        copyrightLabel.setOpacity(0.5);
        copyrightLabel.setText("Copyright");
        copyrightLabel.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        copyrightLabel.setWrapText(true);
        labelBox.getChildren().add(I18N.nodeWrapper.apply(copyrightLabel));

        labelBox.setAlignment(javafx.geometry.Pos.CENTER);
        labelBox.setStyle("-fx-spacing: 0.5em;");
        getChildren().add(I18N.nodeWrapper.apply(labelBox));

        // In this grid, a node with no column or row index set sits at column 0, row 0.
        final javafx.scene.layout.GridPane infoGrid = new javafx.scene.layout.GridPane();

        final javafx.scene.layout.ColumnConstraints columnConstraints = new javafx.scene.layout.ColumnConstraints();
        // Column 0 holds the captions, right-aligned against the values and never growing past its
        // preferred width.
        columnConstraints.setFillWidth(false);
        columnConstraints.setHalignment(javafx.geometry.HPos.RIGHT);
        columnConstraints.setHgrow(javafx.scene.layout.Priority.NEVER);
        columnConstraints.setMinWidth(10.0);
        infoGrid.getColumnConstraints().add(columnConstraints);

        // Column 1 holds the values and takes all spare width.
        final javafx.scene.layout.ColumnConstraints columnConstraints1 = new javafx.scene.layout.ColumnConstraints();
        columnConstraints1.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        columnConstraints1.setMaxWidth(Double.MAX_VALUE);
        columnConstraints1.setMinWidth(10.0);
        infoGrid.getColumnConstraints().add(columnConstraints1);

        // There is one constraint per row, matched to rows by position, and none of the three rows
        // grows vertically.
        final javafx.scene.layout.RowConstraints rowConstraints = new javafx.scene.layout.RowConstraints();
        rowConstraints.setFillHeight(false);
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(javafx.scene.layout.Priority.NEVER);
        infoGrid.getRowConstraints().add(rowConstraints);

        final javafx.scene.layout.RowConstraints rowConstraints1 = new javafx.scene.layout.RowConstraints();
        rowConstraints1.setFillHeight(false);
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(javafx.scene.layout.Priority.NEVER);
        infoGrid.getRowConstraints().add(rowConstraints1);

        final javafx.scene.layout.RowConstraints rowConstraints2 = new javafx.scene.layout.RowConstraints();
        rowConstraints2.setFillHeight(false);
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(javafx.scene.layout.Priority.NEVER);
        infoGrid.getRowConstraints().add(rowConstraints2);

        final javafx.scene.text.Text text = new javafx.scene.text.Text();
        text.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        text.setStrokeWidth(0.0);
        // Bound text cannot be set directly, so this caption changes only through versionStr.
        text.textProperty().bind(versionStr);
        infoGrid.getChildren().add(I18N.nodeWrapper.apply(text));

        // This value cell sits at column 1, row 0; AboutPanel replaces its placeholder text.
        versionText = new javafx.scene.text.Text();
        versionText.setId("versionText");
        javafx.scene.layout.GridPane.setColumnIndex(versionText, 1);
        versionText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        versionText.setStrokeWidth(0.0);
        versionText.setText("version");
        infoGrid.getChildren().add(I18N.nodeWrapper.apply(versionText));

        final javafx.scene.text.Text text1 = new javafx.scene.text.Text();
        // Row 1 holds the OS caption and its value.
        javafx.scene.layout.GridPane.setRowIndex(text1, 1);
        text1.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        text1.setStrokeWidth(0.0);
        text1.textProperty().bind(osStr);
        infoGrid.getChildren().add(I18N.nodeWrapper.apply(text1));

        osText = new javafx.scene.text.Text();
        osText.setId("osText");
        javafx.scene.layout.GridPane.setColumnIndex(osText, 1);
        javafx.scene.layout.GridPane.setRowIndex(osText, 1);
        osText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        osText.setStrokeWidth(0.0);
        osText.setText("os");
        infoGrid.getChildren().add(I18N.nodeWrapper.apply(osText));

        final javafx.scene.text.Text text2 = new javafx.scene.text.Text();
        // Row 2 holds the JVM caption and its value.
        javafx.scene.layout.GridPane.setRowIndex(text2, 2);
        text2.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        text2.setStrokeWidth(0.0);
        text2.textProperty().bind(jvmStr);
        infoGrid.getChildren().add(I18N.nodeWrapper.apply(text2));

        jvmText = new javafx.scene.text.Text();
        jvmText.setId("jvmText");
        javafx.scene.layout.GridPane.setColumnIndex(jvmText, 1);
        javafx.scene.layout.GridPane.setRowIndex(jvmText, 2);
        jvmText.setStrokeType(javafx.scene.shape.StrokeType.OUTSIDE);
        jvmText.setStrokeWidth(0.0);
        jvmText.setText("jvm");
        infoGrid.getChildren().add(I18N.nodeWrapper.apply(jvmText));

        infoGrid.setAlignment(javafx.geometry.Pos.CENTER);
        infoGrid.setMaxHeight(Double.MAX_VALUE);
        infoGrid.setMaxWidth(Double.MAX_VALUE);
        // The em gaps scale with the current font size.
        infoGrid.setStyle("-fx-hgap: 1em; -fx-vgap: 1em;");
        getChildren().add(I18N.nodeWrapper.apply(infoGrid));

        setAlignment(javafx.geometry.Pos.CENTER);
        // Puts two em between the icon column and the grid.
        setStyle("-fx-spacing: 2em;");

    }

    /**
     * Each accessor below returns the same instance as the public field of that name.
     */
    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding jvmStr() {
        return jvmStr;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding osStr() {
        return osStr;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.beans.binding.StringBinding versionStr() {
        return versionStr;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.control.Label getCarlottaIconLabel() {
        return carlottaIconLabel;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.control.Label getCopyrightLabel() {
        return copyrightLabel;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.text.Text getVersionText() {
        return versionText;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.text.Text getOsText() {
        return osText;
    }

    @SuppressWarnings("WeakerAccess")
    public final javafx.scene.text.Text getJvmText() {
        return jvmText;
    }
}
