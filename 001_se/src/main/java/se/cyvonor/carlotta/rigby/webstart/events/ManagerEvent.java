/*
 * Base class for the manager events, all posted through one shared hub. It has one query per kind,
 * which returns empty here and is overridden by the matching subclass. The static helpers build
 * and post each kind.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import javafx.scene.image.Image;

import se.cyvonor.carlotta.rigby.webstart.ManagerAction;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;

public abstract class ManagerEvent extends Event {
    public static final EventHub<ManagerEvent> gHub = new EventHub<>();

    ManagerEvent() {
    }

    @Override
    public void post() {
        gHub.post(this);
    }

    public Optional<ManagerStartEvent> startEvent() {
        return Optional.empty();
    }

    public Optional<ManagerStopEvent> stopEvent() {
        return Optional.empty();
    }

    public Optional<ManagerIconEvent> iconEvent() {
        return Optional.empty();
    }

    public Optional<ManagerCatalogEvent> catalogEvent() {
        return Optional.empty();
    }

    public static void postStart(ManagerAction action, String name) {
        Optional.ofNullable(action).map(a -> new ManagerStartEvent(a, name)).ifPresent(ManagerEvent::post);
    }

    public static void postStop(boolean success) {
        // The boolean is boxed before the check, so it is never null and a stop event is always
        // posted.
        Optional.ofNullable(success).map(b -> new ManagerStopEvent(b)).ifPresent(ManagerEvent::post);
    }

    public static void postIcon(Image icon) {
        Optional.ofNullable(icon).map(i -> new ManagerIconEvent(i)).ifPresent(ManagerEvent::post);
    }
    
    public static void postCatalog(Optional<URI> focus, List<Target> targetList) {
        // Unlike the other helpers, this one has no null check and always posts.
        new ManagerCatalogEvent(focus, targetList).post();
    }
}
