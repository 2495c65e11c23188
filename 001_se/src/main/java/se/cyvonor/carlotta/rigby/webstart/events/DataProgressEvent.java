/*
 * Reports ongoing work on the data at a URI: an ActivityStatus, a size inherited from
 * DataSizedEvent and a percentage done.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.ui.ActivityStatus;

public class DataProgressEvent extends DataSizedEvent {
    private final int percentDone;
    private final ActivityStatus status;

    DataProgressEvent(URI uri, ActivityStatus status, long size, int percentDone) {
        super(uri, size);
        this.status = status;
        // Stored exactly as passed to postProgress, without clamping.
        this.percentDone = percentDone;
    }

    public int getPercentDone() {
        return percentDone;
    }

    public ActivityStatus getStatus() {
        return status;
    }

    @Override
    public Optional<DataProgressEvent> progressEvent() {
        return Optional.of(this);
    }
}
