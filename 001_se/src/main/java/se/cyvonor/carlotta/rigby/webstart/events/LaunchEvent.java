/*
 * Base class for events about launching an Application, posted through one shared hub. Each query
 * returns empty here, and the matching subclass overrides its own, so observers branch on kind
 * without casts. The static helpers skip posting when the application is null.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

import se.cyvonor.carlotta.rigby.webstart.common.Application;

public abstract class LaunchEvent extends Event {
    public static final EventHub<LaunchEvent> gHub = new EventHub<>();

    private final Application app;

    public LaunchEvent(Application app) {
        this.app = app;
    }

    public Application getApp() {
        return app;
    }

    @Override
    public void post() {
        gHub.post(this);
    }

    public Optional<LaunchInitEvent> initEvent() {
        return Optional.empty();
    }

    public Optional<LaunchConfirmedEvent> confirmedEvent() {
        return Optional.empty();
    }

    public Optional<LaunchFailedEvent> failedEvent() {
        return Optional.empty();
    }

    public static void postInit(Application app) {
        // The lambda ignores k and passes app directly, which is the same non-null value at this
        // point.
        Optional.ofNullable(app).map(k -> new LaunchInitEvent(app)).ifPresent(Event::post);
    }

    public static void postConfirmed(Application app) {
        Optional.ofNullable(app).map(k -> new LaunchConfirmedEvent(app)).ifPresent(Event::post);
    }

    public static void postFailed(Application app) {
        Optional.ofNullable(app).map(k -> new LaunchFailedEvent(app)).ifPresent(Event::post);
    }
}
