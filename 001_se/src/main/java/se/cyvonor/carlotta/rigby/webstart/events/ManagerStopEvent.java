/*
 * Signals that the manager stopped, with a flag telling whether it succeeded; stopEvent is the
 * only query that returns it.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

public class ManagerStopEvent extends ManagerEvent {
    private final boolean success;

    ManagerStopEvent(boolean success) {
        this.success = success;
    }

    @Override
    public Optional<ManagerStopEvent> stopEvent() {
        return Optional.of(this);
    }

    public boolean isSuccess() {
        return success;
    }
}
