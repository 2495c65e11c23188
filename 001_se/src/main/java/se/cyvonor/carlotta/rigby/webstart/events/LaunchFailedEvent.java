/*
 * Launch event signalling that launching an Application failed; observers detect it through
 * failedEvent.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.common.Application;

public class LaunchFailedEvent extends LaunchEvent {
    public LaunchFailedEvent(Application app) {
        super(app);
    }

    @Override
    public Optional<LaunchFailedEvent> failedEvent() {
        return Optional.of(this);
    }
}
