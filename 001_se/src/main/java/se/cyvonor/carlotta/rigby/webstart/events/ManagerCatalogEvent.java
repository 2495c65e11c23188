/*
 * Carries a list of Target entries and an optional focus URI to manager observers, found through
 * catalogEvent.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.ui.Target;

public class ManagerCatalogEvent extends ManagerEvent {
    private final List<Target> targetList;
    /**
     * An empty focus means no URI was given; the list is kept as passed, without copying.
     */
    private final Optional<URI> focus;

    ManagerCatalogEvent(Optional<URI> focus, List<Target> targetList) {
        this.focus = focus;
        this.targetList = targetList;
    }

    @Override
    public Optional<ManagerCatalogEvent> catalogEvent() {
        return Optional.of(this);
    }

    public Optional<URI> getFocus() {
        return focus;
    }

    public List<Target> getTargetList() {
        return targetList;
    }
}
