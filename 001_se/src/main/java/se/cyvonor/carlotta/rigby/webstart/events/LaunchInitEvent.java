/*
 * Launch event for an Application at its init stage; only initEvent returns it.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.common.Application;

public class LaunchInitEvent extends LaunchEvent {

    public LaunchInitEvent(Application app) {
        super(app);
    }

    @Override
    public Optional<LaunchInitEvent> initEvent() {
        return Optional.of(this);
    }
}
