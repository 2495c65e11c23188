/*
 * Announces that data at a URI has been requested; it carries only the URI.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

public class DataRequestEvent extends DataEvent {
    DataRequestEvent(URI uri) {
        super(uri);
    }

    @Override
    public Optional<DataRequestEvent> requestEvent() {
        return Optional.of(this);
    }
}
