/*
 * Holds one progress row as four JavaFX properties: an id, an activity status, a priority and an
 * info text. The getters and setters read and write those properties, so a table cell or binding
 * attached through the property accessors sees every change made by a setter.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ProgressItem {
	private final SimpleObjectProperty<String> id = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<ActivityStatus> status = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<Priority> priority = new SimpleObjectProperty<>();
	private final SimpleObjectProperty<String> info = new SimpleObjectProperty<>();

	public String getId() {
		return id.get();
	}

	public void setId(String id) {
		this.id.set(id);
	}

	public ActivityStatus getStatus() {
		return status.get();
	}

	public void setStatus(ActivityStatus status) {
		this.status.set(status);
	}

	public Priority getPriority() {
		return priority.get();
	}

	public void setPriority(Priority priority) {
		this.priority.set(priority);
	}

	public String getInfo() {
		return info.get();
	}

	public void setInfo(String info) {
		this.info.set(info);
	}

	public ObjectProperty<String> idProperty() {
		return id;
	}

	public ObjectProperty<ActivityStatus> statusProperty() {
		return status;
	}

	public ObjectProperty<Priority> priorityProperty() {
		return priority;
	}

	public ObjectProperty<String> infoProperty() {
		return info;
	}

	/**
	 * Serves as the extractor for an observable list, so that list reports an update when any of
	 * the four properties changes, not only when items are added or removed.
	 */
	public Observable[] observables() {
		return new Observable[]{id,info,status,priority};
	}
}
