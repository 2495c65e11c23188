/*
 * Carries no data; its arrival alone is the signal, picked out through incrementEvent.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

public class ProgressIncrementEvent extends ProgressEvent {
    ProgressIncrementEvent() {

    }

    @Override
    public Optional<ProgressIncrementEvent> incrementEvent() {
        return Optional.of(this);
    }
}
