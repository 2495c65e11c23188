/*
 * Launch event marking an Application as confirmed; confirmedEvent is the only query that returns
 * it.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.common.Application;

public class LaunchConfirmedEvent extends LaunchEvent {
    public LaunchConfirmedEvent(Application app) {
        super(app);
    }

    @Override
    public Optional<LaunchConfirmedEvent> confirmedEvent() {
        return Optional.of(this);
    }
}
