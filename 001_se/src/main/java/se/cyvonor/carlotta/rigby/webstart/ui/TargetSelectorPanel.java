/*
 * Builds a fixed JavaFX panel in code: a content area stacked over a bottom bar, where the content
 * area layers a filterable list of items of type T under a progress panel and an about panel. The
 * constructor creates every control once, gives it a CSS id and adds it to its parent through
 * I18N.nodeWrapper. Each control is exposed both as a public final field and through a getter, and
 * no event handlers are set here. Two-language texts are StringBinding fields built by I18N.of;
 * the filter prompt and three menu items bind to them, so their text follows each binding's
 * current value.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import javafx.beans.binding.StringBinding;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.SVGPath;

import org.kordamp.ikonli.javafx.FontIcon;

import se.cyvonor.carlotta.rigby.webstart.I18N;

/**
 * T is only the item type of targetListView; nothing else in the class depends on it.
 */
public class TargetSelectorPanel<T> extends VBox {

	/**
	 * Each binding is given the English text first and the Swedish text second. The constructor
	 * binds just four of these (the filter prompt and three menu items); the rest are only exposed
	 * through their fields and accessors.
	 */
	public final StringBinding aboutStartaCarlottaItemStr = I18N.of("About StartaCarlotta", "Om StartaCarlotta");
	public final StringBinding buttonTitleOKStr = I18N.of("OK", "OK");
	public final StringBinding buttonTitleStartStr = I18N.of("Start", "Starta");
	public final StringBinding buttonTitleStartingStr = I18N.of("Starting...", "Startar...");
	/**
	 * Holds a template with one %s slot; the binding yields the raw template, so the slot must be
	 * filled, for example with String.format, wherever the text is shown.
	 */
	public final StringBinding clearCacheWarningFormatStr = I18N.of("You must quit %s before you can clear the cache.", "Du måste avsluta %s innan du kan tömma cachen.");
	public final StringBinding emptyCacheItemStr = I18N.of("Empty the cache", "Töm cachen");
	public final StringBinding filterFieldPromptTextStr = I18N.of("Search...", "Sök...");
	public final StringBinding listPlaceholderStr = I18N.of("Drop an installation document or -link here to install a client", "Släpp en installationsfil eller -länk här för att installera en klient");
	public final StringBinding noMatchesFormatStr = I18N.of("No client matches ”%s”...", "Ingen klient matchar ”%s”...");
	public final StringBinding showLogWindowItemStr = I18N.of("Show log window...", "Visa loggfönstret...");
	public final StringBinding startItemStr = I18N.of("Start...", "Starta...");
	public final StringBinding uninstallItemStr = I18N.of("Uninstall...", "Avinstallera...");
	public final StringBinding uninstallWarningFormatStr = I18N.of("You must quit %s before you can uninstall.", "Du måste avsluta %s innan du kan avinstallera");

	/**
	 * Every field is assigned exactly once in the constructor and never replaced, so references
	 * obtained through the getters stay valid for the panel's lifetime.
	 */
	public final VBox targetListBox;
	public final StackPane filterBox;
	public final TextField filterField;
	public final FontIcon searchIcon;
	public final Button clearFilterButton;
	public final FontIcon clearFilterIcon;
	public final ListView<T> targetListView;
	public final ProgressPanel progress;
	public final AboutPanel about;
	public final Label fontSizeLabel;
	public final Slider fontSizeSlider;
	public final Button theButton;
	public final MenuButton menuButton;
	public final MenuItem aboutItem;
	public final MenuItem showLogItem;
	public final MenuItem clearCacheItem;
	public final RadioMenuItem localeItemSwedish;
	public final ToggleGroup localeItemGroup;
	public final RadioMenuItem localeItemEnglish;
	public final FontIcon toolsFontIcon;

	public TargetSelectorPanel() {
		// contentStack puts three full-size children in one cell: the list box, progress and
		// about. A StackPane paints later children over earlier ones, so about lies on top of the
		// other two.
		final StackPane contentStack = new StackPane();
		targetListBox = new VBox();
		targetListBox.setId("targetListBox");
		filterBox = new StackPane();
		filterBox.setId("filterBox");
		final VBox filterFieldBox = new VBox();
		filterField = new TextField();
		filterField.setId("filterField");
		VBox.setVgrow(filterField, Priority.NEVER);
		filterField.promptTextProperty().bind(filterFieldPromptTextStr);
		// The text area is inset 1em on each side by filterFieldBox's padding, while the negative
		// insets widen its rounded background by 1.25em on each side. The search icon and the
		// clear button, aligned to the stack's left and right edges, therefore sit on the field's
		// background beside the typed text rather than over it.
		filterField.setStyle("-fx-background-radius: 1em; -fx-background-insets: 0 -1.25em 0 -1.25em");
		filterFieldBox.getChildren().add(I18N.nodeWrapper.apply(filterField));
		StackPane.setAlignment(filterFieldBox, Pos.CENTER);
		filterFieldBox.setStyle("-fx-padding: 0 1em 0 1em;");
		filterBox.getChildren().add(I18N.nodeWrapper.apply(filterFieldBox));
		final Label searchLabel = new Label();
		searchIcon = new FontIcon();
		searchIcon.setId("searchIcon");
		searchIcon.setStyle("-fx-icon-code: fas-search; -fx-icon-color: gray;");
		searchLabel.setGraphic(I18N.nodeWrapper.apply(searchIcon));
		StackPane.setAlignment(searchLabel, Pos.CENTER_LEFT);
		// The icon label is left out of Tab traversal so focus moves past it, and mnemonic parsing
		// is off so underscores are not treated as shortcut markers.
		searchLabel.setFocusTraversable(false);
		searchLabel.setMnemonicParsing(false);
		searchLabel.setStyle("-fx-background-color: transparent; -fx-padding: 0 0 0 0.25em");
		filterBox.getChildren().add(I18N.nodeWrapper.apply(searchLabel));
		clearFilterButton = new Button();
		clearFilterButton.setId("clearFilterButton");
		clearFilterIcon = new FontIcon();
		clearFilterIcon.setId("clearFilterIcon");
		clearFilterIcon.setStyle("-fx-icon-code: far-times-circle;");
		clearFilterIcon.getStyleClass().add("font-icon-button");
		clearFilterButton.setGraphic(I18N.nodeWrapper.apply(clearFilterIcon));
		StackPane.setAlignment(clearFilterButton, Pos.CENTER_RIGHT);
		// As the cancel button, it fires when Escape is pressed in the scene. Because it is not
		// focus traversable, Tab never stops on it.
		clearFilterButton.setCancelButton(true);
		clearFilterButton.setFocusTraversable(false);
		clearFilterButton.setMnemonicParsing(false);
		clearFilterButton.setStyle("-fx-background-color: transparent; -fx-padding: 0 0.25em 0 0; -fx-content-display: graphic-only;");
		filterBox.getChildren().add(I18N.nodeWrapper.apply(clearFilterButton));
		// In targetListBox only the list view may grow, so all spare height goes to the list and
		// the filter row keeps its preferred height.
		VBox.setVgrow(filterBox, Priority.NEVER);
		filterBox.setStyle("-fx-padding: 1em");
		targetListBox.getChildren().add(I18N.nodeWrapper.apply(filterBox));
		targetListView = new ListView<>();
		targetListView.setId("targetListView");
		StackPane.setAlignment(targetListView, Pos.CENTER);
		VBox.setVgrow(targetListView, Priority.ALWAYS);
		// The small minimums let the VBox shrink the list far below its preferred size instead of
		// overflowing it.
		targetListView.setMinHeight(10.0);
		targetListView.setMinWidth(10.0);
		// A fixed cell size gives every row the same 5em height, so the list can lay out rows
		// without measuring each cell's content.
		targetListView.setStyle("-fx-fixed-cell-size: 5em");
		targetListBox.getChildren().add(I18N.nodeWrapper.apply(targetListView));
		contentStack.getChildren().add(I18N.nodeWrapper.apply(targetListBox));
		progress = new ProgressPanel();
		progress.setId("progress");
		StackPane.setAlignment(progress, Pos.CENTER);
		// Unbounded maximum sizes let the StackPane stretch the progress panel over the whole
		// content cell; about is sized the same way below.
		progress.setMaxHeight(Double.MAX_VALUE);
		progress.setMaxWidth(Double.MAX_VALUE);
		progress.setMinHeight(10.0);
		progress.setMinWidth(10.0);
		contentStack.getChildren().add(I18N.nodeWrapper.apply(progress));
		about = new AboutPanel();
		about.setId("about");
		StackPane.setAlignment(about, Pos.CENTER);
		about.setMaxHeight(Double.MAX_VALUE);
		about.setMaxWidth(Double.MAX_VALUE);
		about.setMinHeight(10.0);
		about.setMinWidth(10.0);
		contentStack.getChildren().add(I18N.nodeWrapper.apply(about));
		// contentStack takes all spare height of this VBox, leaving the bottom bar at its
		// preferred height.
		VBox.setVgrow(contentStack, Priority.ALWAYS);
		contentStack.setMaxHeight(Double.MAX_VALUE);
		contentStack.setMaxWidth(Double.MAX_VALUE);
		getChildren().add(I18N.nodeWrapper.apply(contentStack));
		// bottomBar overlays three children in one StackPane: the font-size box on the right,
		// theButton at the default centre position, and the tools menu on the left. They do not
		// push each other aside, so at narrow widths they can overlap.
		final StackPane bottomBar = new StackPane();
		final HBox fontSizeBox = new HBox();
		fontSizeLabel = new Label();
		fontSizeLabel.setId("fontSizeLabel");
		fontSizeLabel.setStyle("-fx-padding: 3px;");
		// Placeholder text; the constructor never links this label to the slider.
		fontSizeLabel.setText("-");
		fontSizeBox.getChildren().add(I18N.nodeWrapper.apply(fontSizeLabel));
		fontSizeSlider = new Slider();
		fontSizeSlider.setId("fontSizeSlider");
		HBox.setHgrow(fontSizeSlider, Priority.ALWAYS);
		// The range is 8 to 48 and the value starts at 12. One block step of 4 moves it from 12 to
		// 16, then 20, and so on until it is clamped at 48. A major unit of 12 with 4 minor ticks
		// puts minor ticks every 12 / 5 = 2.4.
		fontSizeSlider.setBlockIncrement(4.0);
		fontSizeSlider.setMajorTickUnit(12.0);
		fontSizeSlider.setMax(48.0);
		fontSizeSlider.setMin(8.0);
		fontSizeSlider.setMinorTickCount(4);
		// This maximum width is in pixels, while most other sizes in this panel are in em.
		fontSizeSlider.setStyle("-fx-max-width: 150px;");
		fontSizeSlider.setValue(12.0);
		fontSizeBox.getChildren().add(I18N.nodeWrapper.apply(fontSizeSlider));
		StackPane.setAlignment(fontSizeBox, Pos.CENTER_RIGHT);
		fontSizeBox.setAlignment(Pos.CENTER_RIGHT);
		fontSizeBox.setStyle("-fx-spacing: 1em;");
		bottomBar.getChildren().add(I18N.nodeWrapper.apply(fontSizeBox));
		theButton = new Button();
		theButton.setId("theButton");
		// As the default button it fires when Enter is pressed in the scene. Its text is a literal
		// placeholder and is not bound to any of the button title bindings.
		theButton.setDefaultButton(true);
		theButton.setMnemonicParsing(false);
		theButton.setText("Button");
		bottomBar.getChildren().add(I18N.nodeWrapper.apply(theButton));
		menuButton = new MenuButton();
		menuButton.setId("menuButton");
		aboutItem = new MenuItem();
		aboutItem.setId("aboutItem");
		aboutItem.setMnemonicParsing(false);
		aboutItem.textProperty().bind(aboutStartaCarlottaItemStr);
		menuButton.getItems().add(aboutItem);
		showLogItem = new MenuItem();
		showLogItem.setId("showLogItem");
		showLogItem.setMnemonicParsing(false);
		showLogItem.textProperty().bind(showLogWindowItemStr);
		menuButton.getItems().add(showLogItem);
		clearCacheItem = new MenuItem();
		clearCacheItem.setId("clearCacheItem");
		clearCacheItem.setMnemonicParsing(false);
		clearCacheItem.textProperty().bind(emptyCacheItemStr);
		menuButton.getItems().add(clearCacheItem);
		// The separator divides the three action items from the two language items.
		final SeparatorMenuItem separator = new SeparatorMenuItem();
		separator.setMnemonicParsing(false);
		menuButton.getItems().add(separator);
		localeItemSwedish = new RadioMenuItem();
		localeItemSwedish.setId("localeItemSwedish");
		// Each flag is a Group of SVG paths drawn in a box 1.333 units wide and 1 unit high. A
		// Group paints its children in insertion order, so the cross added second lies over the
		// blue field.
		final Group swedishFlag = new Group();
		final SVGPath swedishFlagBlue = new SVGPath();
		swedishFlagBlue.setContent("M0.0 0.0h1.333v1.0H0.0z");
		swedishFlagBlue.setFill(Paint.valueOf("#005293"));
		swedishFlagBlue.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		swedishFlag.getChildren().add(I18N.nodeWrapper.apply(swedishFlagBlue));
		final SVGPath swedishFlagCross = new SVGPath();
		swedishFlagCross.setContent("M0.367 0.0v0.4H0.0v0.2h0.367v0.4h0.2V0.6h0.767v-0.2H0.567V0.0h-0.2z");
		swedishFlagCross.setFill(Paint.valueOf("#fecb00"));
		swedishFlagCross.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		swedishFlag.getChildren().add(I18N.nodeWrapper.apply(swedishFlagCross));
		localeItemSwedish.setGraphic(I18N.nodeWrapper.apply(swedishFlag));
		// Both language items share this ToggleGroup, so selecting one deselects the other. The
		// constructor selects neither, so both start unchecked.
		localeItemGroup = new ToggleGroup();
		localeItemSwedish.setToggleGroup(localeItemGroup);
		localeItemSwedish.setMnemonicParsing(false);
		localeItemSwedish.setText("Svenska");
		menuButton.getItems().add(localeItemSwedish);
		localeItemEnglish = new RadioMenuItem();
		localeItemEnglish.setId("localeItemEnglish");
		// The five layers must stay in this order: base, white diagonal, red diagonal, white
		// cross, red cross. Each later path is painted over the earlier ones, so swapping two of
		// them would hide one under the other.
		final Group englishFlag = new Group();
		final SVGPath englishFlagBase = new SVGPath();
		englishFlagBase.setContent("M0.0 0.0h1.333v1.0H0.0z");
		englishFlagBase.setFill(Paint.valueOf("#012169"));
		englishFlagBase.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		englishFlag.getChildren().add(I18N.nodeWrapper.apply(englishFlagBase));
		final SVGPath englishFlagWhiteDiagonal = new SVGPath();
		englishFlagWhiteDiagonal.setContent("m0.156 0.0 0.508 0.377L1.171 0.0h0.163v0.129L0.833 0.502l0.5 0.371v0.127h-0.167L0.667 0.627 0.169 1.0H0.0v-0.125l0.498 -0.371L0.0 0.133V0.0h0.156z");
		englishFlagWhiteDiagonal.setFill(Paint.valueOf("WHITE"));
		englishFlagWhiteDiagonal.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		englishFlag.getChildren().add(I18N.nodeWrapper.apply(englishFlagWhiteDiagonal));
		final SVGPath englishFlagRedDiagonal = new SVGPath();
		englishFlagRedDiagonal.setContent("m0.883 0.585 0.45 0.331v0.083L0.769 0.585h0.115zm-0.383 0.042 0.013 0.073L0.113 1.0H0.0l0.5 -0.373zM1.333 0.0v0.006L0.815 0.398l0.004 -0.092L1.229 0.0h0.104zM0.0 0.0l0.498 0.367h-0.125L0.0 0.088V0.0z");
		englishFlagRedDiagonal.setFill(Paint.valueOf("#c8102e"));
		englishFlagRedDiagonal.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		englishFlag.getChildren().add(I18N.nodeWrapper.apply(englishFlagRedDiagonal));
		final SVGPath englishFlagWhiteCross = new SVGPath();
		englishFlagWhiteCross.setContent("M0.502 0.0v1.0h0.333V0.0H0.502zM0.0 0.333v0.333h1.333V0.333H0.0z");
		englishFlagWhiteCross.setFill(Paint.valueOf("WHITE"));
		englishFlagWhiteCross.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		englishFlag.getChildren().add(I18N.nodeWrapper.apply(englishFlagWhiteCross));
		final SVGPath englishFlagRedCross = new SVGPath();
		englishFlagRedCross.setContent("M0.0 0.402v0.2h1.333v-0.2H0.0zM0.569 0.0v1.0h0.2V0.0h-0.2z");
		englishFlagRedCross.setFill(Paint.valueOf("#c8102e"));
		englishFlagRedCross.setStyle("-fx-scale-x: 1em; -fx-scale-y: 1em;");
		englishFlag.getChildren().add(I18N.nodeWrapper.apply(englishFlagRedCross));
		localeItemEnglish.setGraphic(I18N.nodeWrapper.apply(englishFlag));
		localeItemEnglish.setMnemonicParsing(false);
		localeItemEnglish.setText("English");
		localeItemEnglish.setToggleGroup(localeItemGroup);
		menuButton.getItems().add(localeItemEnglish);
		toolsFontIcon = new FontIcon();
		toolsFontIcon.setId("toolsFontIcon");
		toolsFontIcon.setStyle("-fx-icon-color: grey; -fx-icon-code: fas-tools;");
		menuButton.setGraphic(I18N.nodeWrapper.apply(toolsFontIcon));
		StackPane.setAlignment(menuButton, Pos.CENTER_LEFT);
		menuButton.setMnemonicParsing(false);
		bottomBar.getChildren().add(I18N.nodeWrapper.apply(menuButton));
		bottomBar.setStyle("-fx-padding: 0.5em;");
		getChildren().add(I18N.nodeWrapper.apply(bottomBar));
		// An inline style takes precedence over values set from code, so the minimum size ends up
		// at the style's 25em by 15em. The maximum stays tied to the preferred size of 50em by
		// 35em.
		setMaxHeight(USE_PREF_SIZE);
		setMaxWidth(USE_PREF_SIZE);
		setMinHeight(USE_PREF_SIZE);
		setMinWidth(USE_PREF_SIZE);
		setStyle("-fx-pref-width: 50em; -fx-pref-height: 35em; -fx-min-width: 25em; -fx-min-height: 15em");
		// getResource returns null when the stylesheet is not on the classpath, and the following
		// toExternalForm call then throws a NullPointerException during construction.
		getStylesheets().add(getClass().getResource("/se/cyvonor/carlotta/rigby/webstart/ui/CarlottaWebStart.css").toExternalForm());
	}

	/**
	 * These accessors return the same instances as the public binding fields, and being final they
	 * cannot be redirected by a subclass.
	 */
	public final StringBinding aboutStartaCarlottaItemStr() {
		return aboutStartaCarlottaItemStr;
	}

	public final StringBinding buttonTitleOKStr() {
		return buttonTitleOKStr;
	}

	public final StringBinding buttonTitleStartStr() {
		return buttonTitleStartStr;
	}

	public final StringBinding buttonTitleStartingStr() {
		return buttonTitleStartingStr;
	}

	public final StringBinding clearCacheWarningFormatStr() {
		return clearCacheWarningFormatStr;
	}

	public final StringBinding emptyCacheItemStr() {
		return emptyCacheItemStr;
	}

	public final StringBinding filterFieldPromptTextStr() {
		return filterFieldPromptTextStr;
	}

	public final StringBinding listPlaceholderStr() {
		return listPlaceholderStr;
	}

	public final StringBinding noMatchesFormatStr() {
		return noMatchesFormatStr;
	}

	public final StringBinding showLogWindowItemStr() {
		return showLogWindowItemStr;
	}

	public final StringBinding startItemStr() {
		return startItemStr;
	}

	public final StringBinding uninstallItemStr() {
		return uninstallItemStr;
	}

	public final StringBinding uninstallWarningFormatStr() {
		return uninstallWarningFormatStr;
	}

	/**
	 * Each getter returns the node built in the constructor; none creates or replaces anything.
	 */
	public final VBox getTargetListBox() {
		return targetListBox;
	}

	public final StackPane getFilterBox() {
		return filterBox;
	}

	public final TextField getFilterField() {
		return filterField;
	}

	public final FontIcon getSearchIcon() {
		return searchIcon;
	}

	public final Button getClearFilterButton() {
		return clearFilterButton;
	}

	public final FontIcon getClearFilterIcon() {
		return clearFilterIcon;
	}

	public final ListView<T> getTargetListView() {
		return targetListView;
	}

	public final ProgressPanel getProgress() {
		return progress;
	}

	public final AboutPanel getAbout() {
		return about;
	}

	public final Label getFontSizeLabel() {
		return fontSizeLabel;
	}

	public final Slider getFontSizeSlider() {
		return fontSizeSlider;
	}

	public final Button getTheButton() {
		return theButton;
	}

	public final MenuButton getMenuButton() {
		return menuButton;
	}

	public final MenuItem getAboutItem() {
		return aboutItem;
	}

	public final MenuItem getShowLogItem() {
		return showLogItem;
	}

	public final MenuItem getClearCacheItem() {
		return clearCacheItem;
	}

	public final RadioMenuItem getLocaleItemSwedish() {
		return localeItemSwedish;
	}

	public final ToggleGroup getLocaleItemGroup() {
		return localeItemGroup;
	}

	public final RadioMenuItem getLocaleItemEnglish() {
		return localeItemEnglish;
	}

	public final FontIcon getToolsFontIcon() {
		return toolsFontIcon;
	}
}
