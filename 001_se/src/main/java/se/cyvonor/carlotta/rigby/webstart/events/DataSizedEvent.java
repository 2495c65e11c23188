/*
 * Shared parent of the data events that carry a size, so observers can read a size through
 * sizedEvent without knowing the exact kind.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

public abstract class DataSizedEvent extends DataEvent {
    private final Long size;

    protected DataSizedEvent(URI uri, long size) {
        super(uri);
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public Optional<DataSizedEvent> sizedEvent() {
        return Optional.of(this);
    }
}
