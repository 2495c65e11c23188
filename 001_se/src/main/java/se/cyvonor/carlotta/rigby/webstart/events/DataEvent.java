/*
 * Base class for events about data at a URI, all delivered through one shared hub. Each query
 * method returns empty here, and each subclass overrides only the one that matches its kind. An
 * observer therefore tests an event with calls such as completeEvent().ifPresent(...) instead of
 * casts. The static helpers build the concrete event and post it, and do nothing when the URI is
 * null.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.ui.ActivityStatus;

public abstract class DataEvent extends Event {
    /**
     * A single hub is shared by every data event; observers register here once and receive all
     * kinds.
     */
    public static final EventHub<DataEvent> gHub = new EventHub<DataEvent>();

    private final URI uri;

    protected DataEvent(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    @Override
    public void post() {
        gHub.post(this);
    }

    public Optional<DataRequestEvent> requestEvent() {
        return Optional.empty();
    }

    public Optional<DataProgressEvent> progressEvent() {
        return Optional.empty();
    }

    public Optional<DataCompleteEvent> completeEvent() {
        return Optional.empty();
    }

    public Optional<DataFailureEvent> failureEvent() {
        return Optional.empty();
    }

    public Optional<DataDeletedEvent> deletedEvent() {
        return Optional.empty();
    }

    /**
     * Present for the complete, deleted and progress events, since all three extend
     * DataSizedEvent.
     */
    public Optional<DataSizedEvent> sizedEvent() {
        return Optional.empty();
    }

    public static void postRequest(URI uri) {
        // A null URI ends the chain at Optional.empty, so no event reaches the hub.
        Optional.ofNullable(uri).map(DataRequestEvent::new).ifPresent(Event::post);
    }

    public static void postFailure(URI uri, String msg) {
        Optional.ofNullable(uri).map(k -> new DataFailureEvent(k, msg)).ifPresent(Event::post);
    }

    public static void postComplete(URI uri, long size, long timeInMillis) {
        Optional.ofNullable(uri).map(k -> new DataCompleteEvent(k, size, timeInMillis)).ifPresent(Event::post);
    }

    public static void postDeleted(URI uri, long size) {
        Optional.ofNullable(uri).map(k -> new DataDeletedEvent(k, size)).ifPresent(Event::post);
    }

    public static void postProgress(URI uri, ActivityStatus status, long size, int percentComplete) {
        Optional.ofNullable(uri).map(k -> new DataProgressEvent(k, status, size, percentComplete)).ifPresent(Event::post);
    }
}
