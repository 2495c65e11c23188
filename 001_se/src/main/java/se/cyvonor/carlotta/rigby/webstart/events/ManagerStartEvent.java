/*
 * Signals a manager start with its ManagerAction and a name. postStart skips a null action but
 * passes the name unchecked, so getName may return null.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.ManagerAction;

public class ManagerStartEvent extends ManagerEvent {

    private final String name;
    private final ManagerAction action;

    ManagerStartEvent(ManagerAction action, String name) {
        this.action = action;
        this.name = name;
    }

    @Override
    public Optional<ManagerStartEvent> startEvent() {
        return Optional.of(this);
    }

    public String getName() {
        return name;
    }

    public ManagerAction getAction() {
        return action;
    }
}
