/*
 * Progress event carrying one int value, as passed to postMax; observers find it through maxEvent.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

public class ProgressMaxEvent extends ProgressEvent {
    private final int value;

    ProgressMaxEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public Optional<ProgressMaxEvent> maxEvent() {
        return Optional.of(this);
    }
}
