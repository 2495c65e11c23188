/*
 * Drives a JavaFX panel that lists launchable targets and lets the user filter, sort, select,
 * start or uninstall them, with a four-value state deciding which section is visible. The
 * constructor links the Swedish and English menu items to the shared I18N locale index. Once the
 * scene exists, afterLoadScene binds the filter field, font-size slider, list, main button,
 * drag-and-drop and menu. Actions leave only as Request objects passed to the launcher consumer.
 * ManagerEvent notifications come back through onManagerEvent, which moves the state and replaces
 * the target list.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;

import se.cyvonor.carlotta.rigby.webstart.I18N;
import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerEvent;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;

public class TargetSelectorController extends AbstractController<TargetSelectorPanel<Target>> {

    /**
     * Preference key under which a non-default font size is stored in whole points.
     */
    private static final String FONT_SIZE_PREFS_KEY = "font-size-pt";

    private final Consumer<Request> launcher;
    /**
     * Per-user preferences node for this class's package; it is read in afterLoadScene and written
     * when the slider stops moving.
     */
    private final Preferences preferencesNode = Preferences.userNodeForPackage(TargetSelectorController.class);
    /**
     * Default font size rounded to whole points, e.g. 13.0 becomes 13; a chosen size equal to this
     * is removed from the preferences rather than stored.
     */
    private final long defaultFontSize = Math.round(Font.getDefault().getSize());

    /**
     * Current screen mode; bindings in afterLoadScene show the list, progress indicator or about
     * page and relabel the main button from this value alone.
     */
    private final SimpleObjectProperty<State> state = new SimpleObjectProperty<>(State.SHOW_LIST);
    /**
     * Full catalog as last received; the list view shows a filtered, name-sorted view of it, so
     * replacing its contents updates the display.
     */
    private final ObservableList<Target> targetList = FXCollections.observableArrayList();
    /**
     * Holds a predicate rebuilt whenever the filter text changes; it is assigned in afterLoadScene
     * and is null until then.
     */
    private ObjectBinding<Predicate<Target>> filterProperty;
    /**
     * Maps a locale code to its menu item so the locale listener can tick the matching item.
     */
    private final Map<String, RadioMenuItem> localeItemMap = new TreeMap<>();

    public TargetSelectorController(final Consumer<Request> launcher) {
        super(new TargetSelectorPanel<>());
        this.launcher = launcher;

        // Both locales are registered before the listener is added, so a later locale change can
        // find its item.
        addLocaleItem("sv", fxml().localeItemSwedish);
        addLocaleItem("en", fxml().localeItemEnglish);

        // I18N.locale holds an index into I18N.localeList; a new index is turned into a locale
        // code and then into its menu item, and a null index or an unmapped code ticks nothing.
        I18N.locale.addListener((observable, oldValue, newValue) ->
                Optional.ofNullable(newValue)
                        .map(Number::intValue)
                        .map(I18N.localeList::get)
                        .map(localeItemMap::get)
                        .ifPresent(radioMenuItem -> radioMenuItem.setSelected(true)));
    }

    /**
     * Records the item, makes choosing it switch the locale, and ticks it now if it matches the
     * current locale.
     */
    private void addLocaleItem(final String locale, final RadioMenuItem localeItem) {
        localeItemMap.put(locale, localeItem);
        localeItem.setOnAction(e -> setLocale(locale));
        localeItem.setSelected(locale.equals(I18N.localeList.get(I18N.locale.get())));
    }

    private void setLocale(final String locale) {
        // An unknown code gives indexOf -1, which is clamped to 0, so the first listed locale is
        // chosen instead.
        int index = Math.max(0, I18N.localeList.indexOf(locale));
        I18N.locale.set(index);
    }

    @Override
    protected void afterLoadScene() {

        // Binding that computes a fresh FilteringPredicate whenever the filter field's text
        // changes; the instance initializer registers that dependency.
        filterProperty = new ObjectBinding<Predicate<Target>>() {
            {
                super.bind(fxml().filterField.textProperty());
            }

            @Override
            protected Predicate<Target> computeValue() {
                return new FilteringPredicate(fxml().filterField.getText());
            }
        };

        // The filtered list starts with the current predicate and then follows the binding, so
        // typing refilters without rebuilding the list.
        final FilteredList<Target> filteredTargetList = targetList.filtered(filterProperty.get());
        filteredTargetList.predicateProperty().bind(filterProperty);

        // The filter box appears only with more than three targets, i.e. four or more; binding
        // managed to visible also frees its layout space when hidden.
        fxml().filterBox.visibleProperty().bind(Bindings.size(targetList).greaterThan(3));
        fxml().filterBox.managedProperty().bind(fxml().filterBox.visibleProperty());

        // Sorting wraps the filtered view, so the list view shows only matching targets, ordered
        // by name.
        fxml().targetListView.setItems(filteredTargetList.sorted(Comparator.comparing(Target::getName)));

        // Filter-box Clear button:
        fxml().clearFilterButton.setOnAction(e -> fxml().filterField.clear());
        fxml().clearFilterButton.disableProperty().bind(
                fxml().filterField.textProperty().isEmpty());

        // Any key without shortcut modifier, or shortcut-F, on the main panel focuses filter-box:
        getRoot().setOnKeyPressed(e -> {
            if (!e.isShortcutDown() || (e.isShortcutDown() && e.getCode().equals(KeyCode.F))) {
                fxml().filterField.requestFocus();
            }
        });

        // Font-size:
        fxml().fontSizeSlider.setValue(preferencesNode.getLong(FONT_SIZE_PREFS_KEY, defaultFontSize));

        // The slider drives the application-wide font size, which in turn feeds the root style,
        // the size label and the icon sizes bound below.
        WebstartApplication.fontSizeInPoints.bind(fxml().fontSizeSlider.valueProperty());

        getRoot().styleProperty().bind(WebstartApplication.fontSizeStyle);
        fxml().fontSizeLabel.textProperty().bind(Bindings.format("%d pt", WebstartApplication.fontSizeInPoints));

        // Icons scale with the font: at 12 pt the tools icon is about 20 and the search icon about
        // 15.6.
        fxml().toolsFontIcon.iconSizeProperty().bind(WebstartApplication.fontSizeInPoints.multiply(1.6666));
        fxml().searchIcon.iconSizeProperty().bind(WebstartApplication.fontSizeInPoints.multiply(13.0 / 10.0));
        fxml().clearFilterIcon.iconSizeProperty().bind(fxml().searchIcon.iconSizeProperty());

        // The preference is written only when valueChanging turns false, not for each intermediate
        // value; e.g. releasing at 16 with a default of 13 stores 16, while releasing at 13
        // removes the key so the default applies.
        fxml().fontSizeSlider.valueChangingProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (newValue) {
                        return;
                    }
                    final long fontSize = Math.round(fxml().fontSizeSlider.getValue());
                    if (fontSize != defaultFontSize) {
                        preferencesNode.putLong(FONT_SIZE_PREFS_KEY, fontSize);
                    } else {
                        preferencesNode.remove(FONT_SIZE_PREFS_KEY);
                    }
                });

        // List:
        final Label placeholder = new Label();
        // Fills the current filter text into the localized no-matches format and updates when
        // either of them changes.
        final StringBinding noMatchesStr = Bindings.createStringBinding(() ->
                        String.format(fxml().noMatchesFormatStr.get(), fxml().filterField.getText()),
                fxml().noMatchesFormatStr,
                fxml().filterField.textProperty());
        // An empty catalog shows the generic placeholder; a non-empty catalog whose filtered view
        // is empty shows the no-matches text instead.
        placeholder.textProperty().bind(
                Bindings.when(Bindings.isEmpty(targetList))
                        .then(fxml().listPlaceholderStr)
                        .otherwise(noMatchesStr));
        placeholder.setOpacity(0.5);

        // Multiple selection lets start and uninstall act on several targets at once.
        fxml().targetListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        fxml().targetListView.setPlaceholder(placeholder);
        fxml().targetListView.setCellFactory(listView -> newTargetCell());

        fxml().targetListBox.visibleProperty().bind(state.isEqualTo(State.SHOW_LIST));

        // Show the progress indicator while starting or started:
        fxml().progress.visibleProperty().bind(state.isEqualTo(State.STARTING).or(state.isEqualTo(State.STARTED)));

        // Show the about page:
        fxml().about.visibleProperty().bind(state.isEqualTo(State.ABOUT));

        // Buttons functionality:
        fxml().theButton.textProperty().bind(
                Bindings.when(state.isEqualTo(State.SHOW_LIST))
                        .then(fxml().buttonTitleStartStr)
                        .otherwise(Bindings.when(state.isEqualTo(State.STARTING))
                                .then(fxml().buttonTitleStartingStr)
                                .otherwise(fxml().buttonTitleOKStr)));

        // The button is disabled while starting, or when the list shows items but none is
        // selected; with zero visible items it stays enabled in every other state.
        fxml().theButton.disableProperty().bind(
                state.isEqualTo(State.STARTING)
                        .or(Bindings.isNotEmpty(fxml().targetListView.getItems())
                                        .and(Bindings.isEmpty(
                                                fxml().targetListView.getSelectionModel().getSelectedItems())
                                        )
                        )
        );

        fxml().theButton.setOnAction(this::buttonAction);

        // Enter in the list acts like pressing the main button.
        fxml().targetListView.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                fxml().theButton.fire();
            }
        });

        // Subscribes to manager events; onManagerEvent updates the state and the catalog from
        // them.
        ManagerEvent.gHub.addObserver(this::onManagerEvent);

        // A drop is accepted as a copy only when it carries files or a URL; the event is consumed
        // either way.
        getRoot().setOnDragOver(e -> {
            if (e.getDragboard().hasFiles() || e.getDragboard().hasUrl()) {
                e.acceptTransferModes(TransferMode.COPY);
            }
            e.consume();
        });

        getRoot().setOnDragDropped(e -> {
            // This Optional is always present because of() is given the event itself.
            final Optional<Dragboard> optionalDragboard = Optional.of(e).map(DragEvent::getDragboard);

            // A dropped URL is parsed and sent as an install request; a null URL leaves the chain
            // empty, while a malformed URL string makes URI.create throw.
            optionalDragboard
                    .map(Clipboard::getUrl)
                    .map(URI::create)
                    .ifPresent(this::openURI);

            // Each dropped file becomes a file URI and is installed too, so a drop carrying both a
            // URL and files yields several requests.
            optionalDragboard
                    .map(Clipboard::getFiles)
                    .map(Collection::stream)
                    .orElseGet(Stream::empty)
                    .map(File::toURI)
                    .forEach(this::openURI);

            e.consume();
        });

        // Menu:
        fxml().aboutItem.setOnAction(e -> state.set(State.ABOUT));
        fxml().showLogItem.setOnAction(e -> WebstartApplication.showLogWindow());
        fxml().clearCacheItem.setOnAction(e -> clearCache());
    }

    /**
     * Every install, whether from a URL or a file, goes through the launcher.
     */
    private void openURI(final URI uri) {
        launcher.accept(Request.install(uri));
    }

    /**
     * Joins names as a Swedish list: ["A","B","C"] gives "A, B och C", a single name is returned
     * as is, an empty list gives "" and null gives null.
     */
    private String combine(final List<String> items) {
        if (items == null) return null;
        final String s;
        switch (items.size()) {
            case 0:
                s = "";
                break;
            case 1:
                s = items.get(0);
                break;
            default:
                s = String.join(" och ",
                        String.join(", ", items.subList(0, items.size() - 1)),
                        items.get(items.size() - 1));
                break;
        }
        return s;
    }

    private void clearCache() {
        // Names of the applications that the root repository reports as running.
        final List<String> runningClients = RootRepository.gInstance.runningApplications()
                .map(Target::getName)
                .collect(Collectors.toList());

        // Clearing the cache is refused while any application runs; the alert names those
        // applications and no request is sent.
        if (!runningClients.isEmpty()) {
            WebstartApplication.infoAlert()
                    .withTextFormat(fxml().clearCacheWarningFormatStr.get(), combine(runningClients))
                    .showAndWait();
            return;
        }

        launcher.accept(Request.clearCache());
    }

    private void uninstall() {
        final RootRepository rootRepo = RootRepository.gInstance;

        // Sorted names of the selected targets, used only in the warning text.
        final List<String> selectedClientNames = fxml().targetListView.getSelectionModel()
                .getSelectedItems()
                .stream()
                .map(Target::getName)
                .sorted()
                .collect(Collectors.toList());

        // Counts running instances across every application matching each selected target's
        // source; any instance at all blocks the uninstall.
        final long runningInstances = fxml().targetListView.getSelectionModel()
                .getSelectedItems()
                .stream()
                .map(Target::getSource)
                .map(rootRepo::getMatchingApplications)
                .flatMap(Collection::stream)
                .flatMap(rootRepo::applicationInstances)
                .count();

        if (runningInstances > 0) {
            WebstartApplication.infoAlert()
                    .withTextFormat(fxml().uninstallWarningFormatStr.get(), combine(selectedClientNames))
                    .showAndWait();
            return;
        }

        // With nothing running, one remove request is sent per selected target.
        perform(Request::remove);
    }

    /**
     * In SHOW_LIST the button starts the selection; after a start or on the about page it returns
     * to the list; STARTING falls through the switch and does nothing.
     */
    private void buttonAction(final ActionEvent e) {
        switch (state.get()) {
            case SHOW_LIST:
                start();
                break;
            case STARTED:
            case ABOUT:
                state.set(State.SHOW_LIST);
                break;
        }
    }

    /**
     * Each cell gets its own context menu with Start and Uninstall items.
     */
    private TargetCell newTargetCell() {
        final TargetCell targetCell = new TargetCell();

        final MenuItem startItem = new MenuItem();
        startItem.textProperty().bind(fxml().startItemStr);
        startItem.setOnAction(e -> start());
        // Start from the menu is enabled only when exactly one row is selected, although start
        // itself handles several.
        startItem.disableProperty().bind(
                Bindings.size(fxml().targetListView.getSelectionModel().getSelectedIndices())
                        .isEqualTo(1)
                        .not());

        final MenuItem uninstallItem = new MenuItem();
        uninstallItem.textProperty().bind(fxml().uninstallItemStr);
        uninstallItem.setOnAction(e -> uninstall());

        final ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(startItem, uninstallItem);

        // Empty cells get no context menu, so right-clicking blank space offers nothing.
        targetCell.contextMenuProperty().bind(
                Bindings.when(targetCell.emptyProperty())
                        .then((ContextMenu) null)
                        .otherwise(contextMenu));

        // A double-click on a filled cell starts the current selection.
        targetCell.setOnMouseClicked(e -> {
            if (!targetCell.isEmpty() && e.getClickCount() == 2) {
                start();
            }
        });

        return targetCell;
    }

    /**
     * For each selected target, posts its icon as a manager event, maps its source URI through
     * action and hands the request to the launcher; an empty selection sends nothing.
     */
    private void perform(final Function<URI, Request> action) {
        Optional.of(fxml().targetListView.getSelectionModel())
                .map(MultipleSelectionModel::getSelectedItems)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(target -> {
                    ManagerEvent.postIcon(target.getIcon());
                    return target.getSource();
                })
                .map(action)
                .forEach(launcher);
    }

    private void start() {
        perform(Request::launch);
    }

    private void onManagerEvent(final ManagerEvent managerEvent) {

        // A start event switches to STARTING, which disables the button, and shows the stage.
        managerEvent.startEvent().ifPresent(startEvent -> {
            state.set(State.STARTING);
            getStage().show();
        });

        // A stop event moves to STARTED, where the button takes the OK title and leads back to the
        // list.
        managerEvent.stopEvent().ifPresent(stopEvent -> state.set(State.STARTED));

        // A catalog event replaces the whole list, then selects the target whose source equals the
        // focus URI, or the first row when there is no focus; a focus matching no target leaves
        // the selection as it is.
        managerEvent.catalogEvent().ifPresent(catalogEvent -> {
            final List<Target> targets = catalogEvent.getTargetList()
                    .stream()
                    .collect(Collectors.toList());

            targetList.setAll(targets);

            catalogEvent.getFocus()
                    .ifPresentOrElse(
                            selectedUri -> targets.stream()
                                    .filter(target -> selectedUri.equals(target.getSource()))
                                    .findFirst()
                                    .ifPresent(fxml().targetListView.getSelectionModel()::select),
                            () -> fxml().targetListView.getSelectionModel().selectFirst());
        });
    }

    /**
     * Case-insensitive substring match on the target name; a null or empty filter, a null target
     * or a null name accepts the target.
     */
    private class FilteringPredicate implements Predicate<Target> {

        private final String filterValue;

        public FilteringPredicate(final String filterValue) {
            // Normalised once at construction: an empty string becomes null and anything else is
            // upper-cased, so test only has to upper-case the name.
            this.filterValue = Optional.ofNullable(filterValue)
                    .filter(s -> !s.isEmpty())
                    .map(String::toUpperCase)
                    .orElse(null);
        }

        @Override
        public boolean test(final Target t) {
            if (t == null || t.getName() == null || this.filterValue == null || this.filterValue.isEmpty()) {
                return true;
            }
            return t.getName().toUpperCase().contains(this.filterValue);
        }
    }

    private class TargetCell extends ListCell<Target> {

        @Override
        public void updateItem(final Target target, final boolean empty) {
            super.updateItem(target, empty);
            // Empty cells clear their text and graphic because cells are reused for other rows.
            if (empty) {
                setText("");
                setGraphic(null);
            } else {
                setText(target.getName());
                // The icon is shown through a responsive image view when present; a target without
                // an icon leaves the cell with no graphic.
                final ImageView graphic = Optional.ofNullable(target)
                        .map(Target::getIcon)
                        .map(icon -> WebstartApplication.responsiveImageView(icon, 5.0))
                        .orElse(null);
                setGraphic(graphic);
            }
        }
    }

    /**
     * SHOW_LIST shows the list, STARTING and STARTED show the progress indicator, and ABOUT shows
     * the about page.
     */
    private enum State {
        SHOW_LIST,
        STARTING,
        STARTED,
        ABOUT
    }
}
