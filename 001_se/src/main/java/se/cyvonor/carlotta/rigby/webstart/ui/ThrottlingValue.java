/*
 * Passes changes of value on to throttledValue at most about once per 500 ms. The first change
 * schedules a refresh on a shared executor. Later changes made while that refresh is pending only
 * overwrite value. The refresh then moves to the FX application thread and copies whatever value
 * holds at that moment.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ThrottlingValue<T> {
	private final SimpleObjectProperty<T> value = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<T> throttledValue = new SimpleObjectProperty<>();
	private ScheduledFuture<?> scheduledFuture;

	public ThrottlingValue() {
		// Changes arriving while a refresh is pending are picked up by that refresh
		value.addListener((observable, oldValue, newValue) -> {
			if (scheduledFuture == null) {
				scheduledFuture = WebstartApplication.gService.schedule(this::refreshFromOtherThread, 500, TimeUnit.MILLISECONDS);
			}
		});
	}

	public ObjectProperty<T> valueProperty() {
		return value;
	}

	public ObjectProperty<T> throttledValueProperty() {
		return throttledValue;
	}

	/**
	 * This runs on the executor's thread, so it only hands refresh to the FX thread, where
	 * throttledValue is set.
	 */
	private void refreshFromOtherThread() {
		Platform.runLater(this::refresh);
	}

	private void refresh() {
		// The scheduled task has normally finished by now, so the cancel usually has no effect.
		// Clearing the field is what lets the next change schedule a new refresh.
		Optional.ofNullable(scheduledFuture).ifPresent(sf -> sf.cancel(false));
		scheduledFuture = null;
		throttledValue.set(value.get());
	}
}
