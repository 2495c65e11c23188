/*
 * Reports that the data at a URI was removed, along with the size it had; observers detect it
 * through deletedEvent.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

public class DataDeletedEvent extends DataSizedEvent {
    DataDeletedEvent(URI uri, long size) {
        super(uri, size);
    }

    @Override
    public Optional<DataDeletedEvent> deletedEvent() {
        return Optional.of(this);
    }
}
