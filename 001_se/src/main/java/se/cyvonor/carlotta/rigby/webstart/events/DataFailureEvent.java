/*
 * Reports that getting the data at a URI failed, and carries a message; failureEvent is the only
 * query that returns it.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.Optional;

public class DataFailureEvent extends DataEvent {
    private final String msg;

    DataFailureEvent(URI uri, String msg) {
        super(uri);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public Optional<DataFailureEvent> failureEvent() {
        return Optional.of(this);
    }
}
