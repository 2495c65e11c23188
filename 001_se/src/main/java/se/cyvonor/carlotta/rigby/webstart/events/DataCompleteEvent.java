/*
 * Marks the data at a URI as complete. It carries the size from its parent and the elapsed time in
 * milliseconds.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

public class DataCompleteEvent extends DataSizedEvent {
    private final long timeInMillis;

    DataCompleteEvent(URI uri, long size, long timeInMillis) {
        super(uri, size);
        this.timeInMillis = timeInMillis;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    @Override
    public Optional<DataCompleteEvent> completeEvent() {
        // Overrides the empty default so observers can pick out completions.
        return Optional.of(this);
    }
}
