/*
 * Turns events from the global data, launch and manager hubs into a live table of progress rows
 * and a summary header. Data events and launch events upsert ProgressItems keyed by URI string or
 * composed app name; the map keeps one row per key, and the observable list feeds the sorted
 * table, the per-priority counts and the current activity text. Manager start, stop and icon
 * events fill properties from which the app label is composed. A new start event drops all rows
 * and any earlier outcome. The summary and label texts also recompute when the locale changes.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.util.Callback;

import se.cyvonor.carlotta.rigby.webstart.I18N;
import se.cyvonor.carlotta.rigby.webstart.ManagerAction;
import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.DataEvent;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchConfirmedEvent;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchEvent;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchFailedEvent;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerEvent;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerIconEvent;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerStartEvent;
import se.cyvonor.carlotta.rigby.webstart.events.ManagerStopEvent;

public class ProgressPanel
		extends ProgressPanelFxml<ProgressItem, ActivityStatus, String, String>
{
	/**
	 * Positions in each infoMap array: in-progress, done and failed message formats, chosen in
	 * composeAppLabel from the outcome tri-state.
	 */
	private static final int PENDING = 0;
	private static final int DONE = 1;
	private static final int FAILED = 2;
	/**
	 * Holds the same items as progressItems, keyed by id; both are cleared together when a new
	 * start event arrives.
	 */
	private final Map<String, ProgressItem> progressItemMap = new LinkedHashMap<>();
	/**
	 * The extractor makes the list fire update changes when an item's properties change, so the
	 * filtered counts and the sorted table react to status or priority edits in place.
	 */
	private final ObservableList<ProgressItem> progressItems
			= FXCollections.observableArrayList(ProgressItem::observables);
	/**
	 * The latest event of each kind, set from hub callbacks and read by the bindings below.
	 */
	private final SimpleObjectProperty<ManagerStartEvent> startEvent = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<ManagerStopEvent> stopEvent = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<ManagerIconEvent> iconEvent = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<LaunchConfirmedEvent> launchConfirmedEvent
			= new SimpleObjectProperty<>();
	private final SimpleObjectProperty<LaunchFailedEvent> launchFailedEvent
			= new SimpleObjectProperty<>();
	private final ObjectBinding<List<Text>> appLabelTextNodes;

	private final ThrottlingValue<String> overallStatusThrottler = new ThrottlingValue<>();
	private final ThrottlingValue<String> overallActivityThrottler = new ThrottlingValue<>();

	/**
	 * Message formats per action, ordered to match PENDING, DONE and FAILED; an action absent from
	 * this map shows "?" in the label.
	 */
	private final Map<ManagerAction,StringBinding[]> infoMap = Map.of(
			ManagerAction.INSTALL,new StringBinding[]{
					installActionProgress,
					installActionDone,
					installActionFailed
			},
			ManagerAction.LAUNCH,new StringBinding[]{
					launchActionProgress,
					launchActionDone,
					launchActionFailed
			},
			ManagerAction.REMOVE,new StringBinding[]{
					removeActionProgress,
					removeActionDone,
					removeActionFailed
			},
			ManagerAction.CLEAR_CACHE,new StringBinding[]{
					clearCacheActionProgress,
					clearCacheActionDone,
					clearCacheActionFailed
			}
	);

	public ProgressPanel() {
		// Observers are registered here for the panel's lifetime; the constructor removes none of
		// them.
		DataEvent.gHub.addObserver(this::onDataEvent);
		LaunchEvent.gHub.addObserver(this::onLaunchEvent);
		ManagerEvent.gHub.addObserver(this::onManagerEvent);

		ObjectBinding<ImageView> iconImageView = new ObjectBinding<>() {
			{
				super.bind(iconEvent);
			}

			@Override
			protected ImageView computeValue() {
				// With no icon event yet, or an event without an icon, the label has no graphic.
				return Optional.ofNullable(iconEvent.get())
						.map(ManagerIconEvent::getIcon)
						.map(icon -> WebstartApplication.responsiveImageView(icon,7.0))
						.orElse(null);
			}
		};
		appLabel.graphicProperty().bind(iconImageView);

		// true: stopped with success; false: stopped with failure; null: not stopped yet
		ObjectBinding<Boolean> stoppedWithSuccess = new ObjectBinding<>() {
			{
				super.bind(
						startEvent, stopEvent, launchConfirmedEvent, launchFailedEvent
				);
			}

			@Override
			protected Boolean computeValue() {
				// For LAUNCH the outcome comes from the launch confirmed/failed events, not the
				// stop event; confirmed is checked first, so it wins if both are set. Other
				// actions take isSuccess from the stop event, which stays null until one arrives.
				if(startEvent.get()!=null && ManagerAction.LAUNCH.equals(startEvent.get().getAction())) {
					if(launchConfirmedEvent.get()!=null) {
						return true;
					} else if(launchFailedEvent.get()!=null) {
						return false;
					} else {
						return null;
					}
				} else {
					return Optional.ofNullable(stopEvent.get())
							.map(ManagerStopEvent::isSuccess)
							.orElse(null);
				}
			}
		};

		IntegerBinding downloadingCount = Bindings.size(
				progressItems.filtered(i -> ActivityStatus.DOWNLOADING.equals(i.getStatus()))
		);
		// Picks one activity in order: downloading, with the count formatted in (three downloading
		// rows give activityDownloading formatted with 3); else unpacking; else launching; else
		// null, which means no activity suffix on the label.
		overallActivityThrottler.valueProperty().bind(
				Bindings.when(downloadingCount.greaterThan(0))
						.then(
								Bindings.createStringBinding(
										() -> String.format(
												activityDownloading.get(),
												downloadingCount.get()
										),
										activityDownloading,
										downloadingCount
								)
						)
						.otherwise(
								Bindings.when(
										Bindings.isNotEmpty(
												progressItems.filtered(
														i -> ActivityStatus.UNPACKING.equals(i.getStatus())
												)
										)
								)
										.then(activityUnpacking)
										.otherwise(
												Bindings.when(
														Bindings.isNotEmpty(
																progressItems.filtered(
																		i -> ActivityStatus.STARTING.equals(
																				i.getStatus()
																		)
																)
														)
												)
														.then(activityLaunching)
														.otherwise((String)null)
										)
						)
		);
		
		// Rebuilt when the start event, the outcome, the throttled activity text or the locale
		// changes.
		appLabelTextNodes = new ObjectBinding<>() {
			{
				super.bind(
						startEvent,
						stoppedWithSuccess,
						overallActivityThrottler.throttledValueProperty(),
						// Recompute when the language changes:
						I18N.locale
				);
			}

			@Override
			protected List<Text> computeValue() {
				return composeAppLabel(
						startEvent.get(),
						stoppedWithSuccess.get(),
						overallActivityThrottler.throttledValueProperty().get()
				);
			}
		};
		// The change listener keeps this lazy binding recomputed on each invalidation; the flow's
		// children are replaced wholesale each time.
		appLabelTextNodes.addListener((observable, oldNodes, newNodes) -> {
			appTextFlow.getChildren().setAll(newNodes);
		});

		startEvent.addListener((observable, oldStart, newStart) -> {
			// Resets outcome events and rows so stoppedWithSuccess returns to null and every count
			// drops to zero; a null start value leaves everything as it is.
			if(newStart!=null) { // On start...
				stopEvent.set(null);
				launchConfirmedEvent.set(null);
				launchFailedEvent.set(null);
				progressItems.clear();
				progressItemMap.clear();
			}
		});

		// Sorted by priority: FAILED, PENDING, COMPLETED
		activityTable.setItems(
				progressItems.sorted(
						Comparator.comparing(
								ProgressItem::getPriority,
								Comparator.nullsLast(Comparator.naturalOrder())
						)
				)
		);
		// No row selection; the empty label replaces the table's default no-content text.
		activityTable.setSelectionModel(null);
		activityTable.setPlaceholder(new Label(""));

		statusColumn.setCellValueFactory(cellData -> cellData.getValue().statusProperty());
		statusColumn.setCellFactory(column -> new TableCell<>() {
			@Override
			protected void updateItem(ActivityStatus item,boolean empty) {
				super.updateItem(item,empty);
				// Cells are reused, so the previous binding must be dropped; setText on a
				// still-bound text property would throw.
				textProperty().unbind();
				if(empty || item==null) {
					setText(null);
					setGraphic(null);
				} else {
					ObservableValue<String> statusText;
					switch(item) {
						case COMPLETED ->
							statusText = status_COMPLETED;
						case PENDING ->
							statusText = status_PENDING;
						case STARTING ->
							statusText = status_STARTING;
						case DOWNLOADING ->
							statusText = status_DOWNLOADING;
						case UNPACKING ->
							statusText = status_UNPACKING;
						case DELETED ->
							statusText = status_DELETED;
						case CANCELLED ->
							statusText = status_CANCELLED;
						case FAILED ->
							statusText = status_FAILED;
						// Any status without a localized string shows its enum name.
						default -> {
							statusText = new SimpleStringProperty(item.toString());
						}
					}
					// Binding to the localized string updates the cell on a language change
					// without a new updateItem call.
					textProperty().bind(statusText);
				}
			}
		});

		idColumn.setCellValueFactory(cellData -> cellData.getValue().idProperty());

		infoColumn.setCellValueFactory(cellData -> cellData.getValue().infoProperty());

		activityTable.setColumnResizePolicy(new Callback<TableView.ResizeFeatures, Boolean>() {
			private boolean first=true;
			@Override
			public Boolean call(TableView.ResizeFeatures param) {
				TableColumn focusColumn = param.getColumn();
				if(Math.abs(param.getDelta().doubleValue())<0.0) {
					return false;
				} else
				// No focus column: the whole table was resized or initialized.
				if(focusColumn==null) {
					// First full-table layout: status gets 80 and info 100, and id takes the rest,
					// e.g. content width 500 gives id 500-80-100-1=319. Later table resizes keep
					// status and info at their current widths and give id the remainder.
					if(first) {
						statusColumn.setPrefWidth(80.0);
						infoColumn.setPrefWidth(100.0);
						idColumn.setPrefWidth(
								param.getContentWidth()
										-statusColumn.getPrefWidth()
										-infoColumn.getPrefWidth()
										// FIXME: Find source of this arbitrary 1px.
										-1.0
						);
						first=false;
					} else {
						idColumn.setPrefWidth(
								param.getContentWidth()
										-statusColumn.getWidth()
										-infoColumn.getWidth()
										// FIXME: Find source of this arbitrary 1px.
										-1.0
						);
					}
					return true;
				} else {
					int index = param.getTable().getColumns().indexOf(focusColumn);
					// The column at position 2 cannot be dragged itself.
					if(index==2) {
						return false;
					} else {
						// Dragging id trades width with the column after it; dragging any other
						// column trades width with id, so the total width stays constant.
						TableColumn<ProgressItem,?> counterpartColumn
								= (focusColumn==idColumn)?activityTable.getColumns().get(index+1):idColumn;
						double focusColumnNewWidth = focusColumn.getWidth()+param.getDelta();
						double counterpartColumnNewWidth = counterpartColumn.getWidth()-param.getDelta();
						// Shrinking is refused if the focus column would drop below 20 (width 25
						// with delta -10 gives 15); growing is refused once the counterpart's
						// current width is under 20.
						if(param.getDelta()<0 && focusColumnNewWidth<20) {
							return false;
						} else if(param.getDelta()>0 && counterpartColumn.getWidth()<20) {
							return false;
						} else {
							param.setColumnWidth(focusColumn,focusColumnNewWidth);
							param.setColumnWidth(counterpartColumn,counterpartColumnNewWidth);
							return true;
						}
					}
				}
			}
		});

		// Items with a null priority fall into none of the three counts.
		IntegerBinding completedItems
				= Bindings.size(
				progressItems.filtered(p -> Priority.COMPLETED.equals(p.getPriority()))
		);
		IntegerBinding pendingItems =
				Bindings.size(
						progressItems.filtered(p -> Priority.PENDING.equals(p.getPriority()))
				);
		IntegerBinding failedItems =
				Bindings.size(
						progressItems.filtered(p -> Priority.FAILED.equals(p.getPriority()))
				);

		threeWayPanel.leftCountProperty().bind(completedItems);
		threeWayPanel.midCountProperty().bind(pendingItems);
		threeWayPanel.rightCountProperty().bind(failedItems);

		overallStatusThrottler.valueProperty().bind(
				new ObjectBinding<>() {
					{
						super.bind(
								completedItems,
								pendingItems,
								failedItems,
								// Recompute when the language changes:
								I18N.locale
						);
					}

					@Override
					protected String computeValue() {
						// Builds e.g. "Done: 1,234 • Cancelled: 2" in this fixed order; zero
						// counts are dropped, so all zeros give an empty string. The keys are
						// localized labels, and %,d groups digits per the default format locale.
						Map<String,Integer> partsMap = new LinkedHashMap<>();
						partsMap.put(parts_DONE.get(),completedItems.get());
						partsMap.put(parts_PROCESSING.get(),pendingItems.get());
						partsMap.put(parts_CANCELLED.get(),failedItems.get());
						partsMap.values().removeIf(i -> i==0);
						return partsMap
								.entrySet()
								.stream()
								.map(e -> String.format("%s: %,d",e.getKey(),e.getValue()))
								.collect(Collectors.joining(" • "));
					}
				}
		);
		threeWayLabel.textProperty().bind(overallStatusThrottler.throttledValueProperty());
	}

	/**
	 * Mapping function for computeIfAbsent; adding to the list here keeps the map and the list in
	 * step.
	 */
	private ProgressItem newProgressItem(String id) {
		ProgressItem item = new ProgressItem();
		item.setId(id);
		progressItems.add(item);
		return item;
	}

	private void onLaunchEvent(LaunchEvent launchEvent) {
		// Updates the row first, then stores the outcome events that stoppedWithSuccess reads.
		Optional.ofNullable(launchEvent)
				.ifPresent(this::launchEventProgress);
		launchEvent.confirmedEvent().ifPresent(launchConfirmedEvent::set);
		launchEvent.failedEvent().ifPresent(launchFailedEvent::set);
	}

	private void onManagerEvent(ManagerEvent managerEvent) {
		// One event may carry several parts; start is stored first, so its listener clears old
		// outcomes before a stop from the same event is stored.
		managerEvent.startEvent().ifPresent(startEvent::set);
		managerEvent.stopEvent().ifPresent(stopEvent::set);
		managerEvent.iconEvent().ifPresent(iconEvent::set);
	}

	private List<Text> composeAppLabel(
			ManagerStartEvent startEvent,
			Boolean stoppedWithSuccess,
			String activity
	) {
		// Maps the tri-state outcome to PENDING, DONE or FAILED.
		int index =
				stoppedWithSuccess==null ? PENDING
						:stoppedWithSuccess ? DONE
						:FAILED;

		// Falls back to "?" when there is no start event, no action, or the action has no entry in
		// infoMap.
		String fmt = Optional.ofNullable(startEvent)
				.map(ManagerStartEvent::getAction)
				.map(infoMap::get)
				.filter(sa -> index>=0 && index<sa.length)
				.map(sa -> sa[index])
				.map(StringBinding::get)
				.orElse("?");

		FlowBuilder flowBuilder = new FlowBuilder();
		String appName = Optional.ofNullable(startEvent)
				.map(ManagerStartEvent::getName)
				.orElse(null);
		// The format goes to FlowBuilder.substitute with a callback that writes the app name in
		// bold.
		flowBuilder.substitute(
				fmt,
				fb -> fb.bold(appName)
		);
		// The activity is appended after a ":" only if something already precedes it.
		if(activity!=null) {
			if(!flowBuilder.isEmpty()) {
				flowBuilder.text(":");
			}
			flowBuilder.text(activity);
		}
		return flowBuilder.compose();
	}

	private void onDataEvent(DataEvent dataEvent) {
		Optional.ofNullable(dataEvent)
				.filter(this::isInteresting)
				.ifPresent(this::dataEventProgress);
	}

	private boolean isInteresting(DataEvent dataEvent) {
		// Deletions always count; other events count only if their URI has a scheme, so a missing
		// URI or a relative URI gives false.
		if(dataEvent.deletedEvent().isPresent()) {
			return true;
		} else {
			return Optional.ofNullable(dataEvent)
					.map(DataEvent::getUri)
					.map(URI::getScheme)
					.map(ProgressPanel::isInterestingScheme)
					.orElse(false);
		}
	}

	private static boolean isInterestingScheme(String scheme) {
		if(scheme==null) {
			return false;
		} else {
			// A prefix test, so any scheme beginning with "file" is excluded.
			return !scheme.startsWith("file");
		}
	}

	private void upsertProgressItem(
			String id, ActivityStatus status, String info, Priority priority
	) {
		// Creates the row on the first sighting of an id, then overwrites all three fields; a null
		// info clears the earlier text.
		ProgressItem progressItem = progressItemMap.computeIfAbsent(id,this::newProgressItem);
		progressItem.setInfo(info);
		progressItem.setStatus(status);
		progressItem.setPriority(priority);
	}

	private void launchEventProgress(LaunchEvent launchEvent) {
		// Keyed by Util.composeAppName of the app id; an event without an app id, or without an
		// init, failed or confirmed part, changes nothing. Failed is checked before confirmed.
		final String id = Optional.of(launchEvent)
				.map(LaunchEvent::getApp)
				.map(Application::getId)
				.map(Util::composeAppName)
				.orElse(null);
		ActivityStatus status = null;
		Priority priority = null;
		if(launchEvent.initEvent().isPresent()) {
			status = ActivityStatus.STARTING;
			priority = Priority.PENDING;
		} else if(launchEvent.failedEvent().isPresent()) {
			status = ActivityStatus.FAILED;
			priority = Priority.FAILED;
		} else if(launchEvent.confirmedEvent().isPresent()) {
			status = ActivityStatus.COMPLETED;
			priority = Priority.COMPLETED;
		}
		if(id!=null && priority!=null) {
			this.upsertProgressItem(id,status,null,priority);
		}
	}

	private void dataEventProgress(DataEvent dataEvent) {
		// The full URI string is the key, so all events for one URI update a single row.
		this.upsertProgressItem(
				dataEvent.getUri().toString(),
				status(dataEvent),
				info(dataEvent),
				priority(dataEvent)
		);
	}

	/**
	 * Checked in this order: complete, failure, request, progress, deleted. Failure maps to the
	 * CANCELLED status; a progress event supplies its own status.
	 */
	public static ActivityStatus status(DataEvent dataEvent) {
		if(dataEvent==null) {
			return null;
		} else {
			if(dataEvent.completeEvent().isPresent()) {
				return ActivityStatus.COMPLETED;
			} else if(dataEvent.failureEvent().isPresent()) {
				return ActivityStatus.CANCELLED;
			} else if(dataEvent.requestEvent().isPresent()) {
				return ActivityStatus.PENDING;
			} else if(dataEvent.progressEvent().isPresent()) {
				return dataEvent.progressEvent().get().getStatus();
			} else if(dataEvent.deletedEvent().isPresent()) {
				return ActivityStatus.DELETED;
			} else {
				return null;
			}
		}
	}

	public static String info(DataEvent dataEvent) {
		if(dataEvent==null) {
			return null;
		} else {
			if(dataEvent.completeEvent().isPresent()) {
				long bytes = dataEvent.completeEvent().get().getSize();
				long timeInMillis = dataEvent.completeEvent().get().getTimeInMillis();
				// Don't calculate speed for small files or those that load
				// quickly. Lower limits: 25000 bytes and 2.5 seconds.
				if(bytes>25000 && timeInMillis>2500) {
					return String.format(
							"%s [%s/s]",
							Util.formatSize(bytes),
							Util.formatSize(
									Math.round(
											1000f*bytes/Math.max(1,timeInMillis)
									)
							)
					);
				}
			}
			if(dataEvent.failureEvent().isPresent()) {
				return dataEvent.failureEvent().get().getMsg();
			} else if(dataEvent.progressEvent().isPresent()) {
				// A progress event of 42 shows as "42%".
				return String.format("%d%%",dataEvent.progressEvent().get().getPercentDone());
			} else if(dataEvent.sizedEvent().isPresent()) {
				long bytes = dataEvent.sizedEvent().get().getSize();
				return Util.formatSize(bytes);
			} else {
				return null;
			}
		}
	}

	private static Priority priority(DataEvent dataEvent) {
		// Failure gives FAILED; request or progress gives PENDING; everything else, such as
		// complete, deleted or sized, counts as COMPLETED.
		if(dataEvent.failureEvent().isPresent()) {
			return Priority.FAILED;
		} else if(dataEvent.requestEvent().isPresent() || dataEvent.progressEvent().isPresent()) {
			return Priority.PENDING;
		} else {
			return Priority.COMPLETED;
		}
	}
}
