/*
 * Builds a vertical progress panel in plain code: an app label and a centred text flow at the top,
 * then a bordered ThreeWayPanel with a label layered over it, then a three-column table whose rows
 * are of type T1. The constructor also creates localized StringBindings through I18N.of, each from
 * two variants of one message. Every text and control lands in a public final field that has a
 * matching accessor. Each child is passed through I18N.nodeWrapper before it is added, and the
 * classpath stylesheet is attached last, so a missing resource aborts construction only after the
 * whole tree is built.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import javafx.beans.binding.StringBinding;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import se.cyvonor.carlotta.rigby.webstart.I18N;

/**
 * Abstract with a protected constructor, so only a subclass can create it. T1 is the table's row
 * type and T2, T3 and T4 are the cell value types of the Status, Id and Info columns.
 */
public abstract class ProgressPanelFxml<T1, T2, T3, T4> extends VBox {
    
    // =========================================================================
    // Localized texts
    
    public final StringBinding activityDownloading;
    /**
     * Each binding below is created once in the constructor and never reassigned.
     */
    public final StringBinding activityLaunching;
    public final StringBinding activityUnpacking;
    public final StringBinding clearCacheActionDone;
    public final StringBinding clearCacheActionFailed;
    public final StringBinding clearCacheActionProgress;
    public final StringBinding installActionDone;
    public final StringBinding installActionFailed;
    public final StringBinding installActionProgress;
    public final StringBinding launchActionDone;
    public final StringBinding launchActionFailed;
    public final StringBinding launchActionProgress;
    public final StringBinding parts_CANCELLED;
    public final StringBinding parts_DONE;
    public final StringBinding parts_PROCESSING;
    public final StringBinding removeActionDone;
    public final StringBinding removeActionFailed;
    public final StringBinding removeActionProgress;
    public final StringBinding status_CANCELLED;
    public final StringBinding status_COMPLETED;
    public final StringBinding status_DELETED;
    public final StringBinding status_DOWNLOADING;
    public final StringBinding status_FAILED;
    public final StringBinding status_PENDING;
    public final StringBinding status_STARTING;
    public final StringBinding status_UNPACKING;

    // =========================================================================
    // Fields corresponding to sub components

    public final Label appLabel;
    /**
     * Centred rich-text area placed directly under appLabel.
     */
    public final TextFlow appTextFlow;
    public final ThreeWayPanel threeWayPanel;
    public final Label threeWayLabel;
    /**
     * Rows are T1 values; this class adds none, so the table starts empty.
     */
    public final TableView<T1> activityTable;
    public final TableColumn<T1, T2> statusColumn;
    public final TableColumn<T1, T3> idColumn;
    public final TableColumn<T1, T4> infoColumn;

    // =========================================================================
    // Setup

    protected ProgressPanelFxml() {
        // A VBox with zero spacing; the children's order of addition below is their top-to-bottom
        // order.
        super();
        // This template takes one integer through Java formatting, where the comma flag groups
        // digits: 1234 remaining becomes "1,234 left..." under a locale that groups with commas.
        activityDownloading = I18N.of("downloading - %,d left...", "laddar ner - %,d kvar...");
        activityLaunching = I18N.of("starting client...", "startar klienten...");
        activityUnpacking = I18N.of("unpacking...", "packar upp...");
        clearCacheActionDone = I18N.of("Cache emptied.", "Cachen tömd.");
        clearCacheActionFailed = I18N.of("Could not empty the cache!", "Kunde inte tömma cachen!");
        clearCacheActionProgress = I18N.of("Emptying the cache", "Tömmer cachen");
        // The install, launch and remove messages carry a "{}" marker; nothing in this class fills
        // it, so callers receive the template with the marker intact.
        installActionDone = I18N.of("{} installed.", "{} installerad.");
        installActionFailed = I18N.of("Could not install {}!", "Kunde inte installera {}!");
        installActionProgress = I18N.of("Installing {}", "Installerar {}");
        launchActionDone = I18N.of("{} started.", "{} startad.");
        launchActionFailed = I18N.of("Could not start {}!", "Kunde inte starta {}!");
        launchActionProgress = I18N.of("Starting {}", "Startar {}");
        parts_CANCELLED = I18N.of("Cancelled", "Avbrutna");
        parts_DONE = I18N.of("Done", "Klara");
        parts_PROCESSING = I18N.of("Processing", "Bearbetar");
        removeActionDone = I18N.of("{} uninstalled.", "{} avinstallerad.");
        removeActionFailed = I18N.of("Could not uninstall {}!", "Kunde inte avinstallera {}!");
        removeActionProgress = I18N.of("Uninstalling {}", "Avinstallerar {}");
        // These share their first text with the parts_ bindings above but differ in the second,
        // which is why both sets exist.
        status_CANCELLED = I18N.of("Cancelled", "Avbruten");
        status_COMPLETED = I18N.of("Completed", "Klar");
        status_DELETED = I18N.of("Deleted", "Borttagen");
        status_DOWNLOADING = I18N.of("Downloading", "Hämtar");
        status_FAILED = I18N.of("Failed", "Misslyckades");
        status_PENDING = I18N.of("Pending", "Väntar");
        status_STARTING = I18N.of("Starting", "Startar");
        status_UNPACKING = I18N.of("Unpacking", "Packar upp");
        {
            appLabel = new Label();
            appLabel.setId("appLabel");
            // VBox reads grow constraints from its direct child, so this applies only when
            // nodeWrapper returns appLabel itself. SOMETIMES also ranks below the table's ALWAYS,
            // so the table takes spare height first.
            VBox.setVgrow(appLabel, Priority.SOMETIMES);
            // Any graphic set on the label is drawn above its text.
            appLabel.setContentDisplay(ContentDisplay.TOP);
            // The em units scale with the label's font size, so padding and the gap between
            // graphic and text grow with larger fonts.
            appLabel.setStyle("-fx-padding: 0.75em; -fx-graphic-text-gap: 0.5em;");
            // Each child goes through I18N.nodeWrapper before it is added. The field keeps the bare
            // control, which may not be the node that actually sits in this panel's children.
            getChildren().add(I18N.nodeWrapper.apply(appLabel));
        }
        {
            appTextFlow = new TextFlow();
            appTextFlow.setId("appTextFlow");
            appTextFlow.setTextAlignment(TextAlignment.CENTER);
            getChildren().add(I18N.nodeWrapper.apply(appTextFlow));
        }
        {
            // The StackPane overlays its children, centring them by default, and the label added
            // second is drawn on top of the panel.
            StackPane threeWayContainer = new StackPane();
            threeWayPanel = new ThreeWayPanel();
            threeWayPanel.setId("threeWayPanel");
            // The 25em minimum width keeps the panel from shrinking below that, even when the
            // window is narrower.
            threeWayPanel.setStyle("-fx-min-width: 25em; -fx-pref-height: 1.75em; -fx-border-width: 1px; -fx-border-color: gray;");
            threeWayContainer.getChildren().add(I18N.nodeWrapper.apply(threeWayPanel));
            threeWayLabel = new Label();
            threeWayLabel.setId("threeWayLabel");
            // Placeholder text shown until someone sets a real value.
            threeWayLabel.setText("---");
            threeWayContainer.getChildren().add(I18N.nodeWrapper.apply(threeWayLabel));
            threeWayContainer.setStyle("-fx-padding: 1em;");
            getChildren().add(I18N.nodeWrapper.apply(threeWayContainer));
        }
        {
            activityTable = new TableView();
            activityTable.setId("activityTable");
            {
                // The three columns share one setup: not editable, not sortable and with no upper
                // width limit. Their order of addition fixes the left-to-right order Status, Id,
                // Info.
                statusColumn = new TableColumn();
                statusColumn.setId("statusColumn");
                statusColumn.setEditable(false);
                statusColumn.setMaxWidth(Double.MAX_VALUE);
                statusColumn.setPrefWidth(-1.0);
                statusColumn.setSortable(false);
                // The value names the column's type parameters, T1 rows and T2 cells, matching the
                // field's declared generics.
                statusColumn.setStyle("-x-type-info: T1,T2;");
                statusColumn.setText("Status");
                activityTable.getColumns().add(statusColumn);
            }
            {
                idColumn = new TableColumn();
                idColumn.setId("idColumn");
                idColumn.setEditable(false);
                idColumn.setMaxWidth(Double.MAX_VALUE);
                idColumn.setPrefWidth(-1.0);
                idColumn.setSortable(false);
                idColumn.setStyle("-x-type-info: T1,T3;");
                idColumn.setText("Id");
                activityTable.getColumns().add(idColumn);
            }
            {
                infoColumn = new TableColumn();
                infoColumn.setId("infoColumn");
                infoColumn.setEditable(false);
                infoColumn.setMaxWidth(Double.MAX_VALUE);
                infoColumn.setPrefWidth(-1.0);
                infoColumn.setSortable(false);
                infoColumn.setStyle("-x-type-info: T1,T4;");
                infoColumn.setText("Info");
                activityTable.getColumns().add(infoColumn);
            }
            // With this policy each column is sized on its own; the total width may exceed the
            // table, which then scrolls horizontally instead of squeezing columns.
            activityTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
            // As the only ALWAYS child, the table absorbs any extra height the VBox has.
            VBox.setVgrow(activityTable, Priority.ALWAYS);
            // Tab-key focus moves past the table; clicking it is unaffected.
            activityTable.setFocusTraversable(false);
            activityTable.setMaxHeight(Double.MAX_VALUE);
            activityTable.setMaxWidth(Double.MAX_VALUE);
            // A 10-pixel minimum lets the VBox shrink the table well below its computed minimum
            // when space is short.
            activityTable.setMinHeight(10.0);
            activityTable.setMinWidth(10.0);
            activityTable.setStyle("-x-type-info: T1;");
            getChildren().add(I18N.nodeWrapper.apply(activityTable));
        }
        {
            // getClass() resolves to the runtime subclass, but the leading slash makes the path
            // absolute, so it does not depend on the subclass's package. If the resource is
            // absent, getResource returns null and toExternalForm throws.
            final String stylesheet = this.getClass()
                .getResource("/se/cyvonor/carlotta/rigby/webstart/ui/CarlottaWebStart.css")
                .toExternalForm();
            getStylesheets().add(stylesheet);
        }
        // Children narrower than the panel are centred horizontally, and with spare height the
        // group is centred vertically.
        setAlignment(Pos.CENTER);
        // Unbounded maximum size lets a parent layout stretch the panel to fill all available
        // space.
        setMaxHeight(Double.MAX_VALUE);
        setMaxWidth(Double.MAX_VALUE);
        setMinHeight(10.0);
        setMinWidth(10.0);
    }

    // =========================================================================
    // Localized text accessors

    public final StringBinding activityDownloading() { return activityDownloading; }
    /**
     * Each accessor returns the same binding as its public field, so both routes observe one
     * object.
     */
    public final StringBinding activityLaunching() { return activityLaunching; }
    public final StringBinding activityUnpacking() { return activityUnpacking; }
    public final StringBinding clearCacheActionDone() { return clearCacheActionDone; }
    public final StringBinding clearCacheActionFailed() { return clearCacheActionFailed; }
    public final StringBinding clearCacheActionProgress() { return clearCacheActionProgress; }
    public final StringBinding installActionDone() { return installActionDone; }
    public final StringBinding installActionFailed() { return installActionFailed; }
    public final StringBinding installActionProgress() { return installActionProgress; }
    public final StringBinding launchActionDone() { return launchActionDone; }
    public final StringBinding launchActionFailed() { return launchActionFailed; }
    public final StringBinding launchActionProgress() { return launchActionProgress; }
    public final StringBinding parts_CANCELLED() { return parts_CANCELLED; }
    public final StringBinding parts_DONE() { return parts_DONE; }
    public final StringBinding parts_PROCESSING() { return parts_PROCESSING; }
    public final StringBinding removeActionDone() { return removeActionDone; }
    public final StringBinding removeActionFailed() { return removeActionFailed; }
    public final StringBinding removeActionProgress() { return removeActionProgress; }
    public final StringBinding status_CANCELLED() { return status_CANCELLED; }
    public final StringBinding status_COMPLETED() { return status_COMPLETED; }
    public final StringBinding status_DELETED() { return status_DELETED; }
    public final StringBinding status_DOWNLOADING() { return status_DOWNLOADING; }
    public final StringBinding status_FAILED() { return status_FAILED; }
    public final StringBinding status_PENDING() { return status_PENDING; }
    public final StringBinding status_STARTING() { return status_STARTING; }
    public final StringBinding status_UNPACKING() { return status_UNPACKING; }

    // =========================================================================
    // FXML component accessors
    
    public final Label getAppLabel() { return appLabel; }
    /**
     * Each getter returns the bare control, which may differ from the wrapped node actually placed
     * in the scene graph.
     */
    public final TextFlow getAppTextFlow() { return appTextFlow; }
    public final ThreeWayPanel getThreeWayPanel() { return threeWayPanel; }
    public final Label getThreeWayLabel() { return threeWayLabel; }
    public final TableView<T1> getActivityTable() { return activityTable; }
    public final TableColumn<T1, T2> getStatusColumn() { return statusColumn; }
    public final TableColumn<T1, T3> getIdColumn() { return idColumn; }
    public final TableColumn<T1, T4> getInfoColumn() { return infoColumn; }
}
