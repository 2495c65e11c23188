/*
 * Base class for the progress events, posted through one shared hub. There are two kinds: a max
 * event carrying an int and an increment event carrying nothing. Observers tell them apart through
 * maxEvent and incrementEvent.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.Optional;

public abstract class ProgressEvent extends Event {
    public static final EventHub<ProgressEvent> gHub = new EventHub<>();

    ProgressEvent() {
    }

    @Override
    public void post() {
        gHub.post(this);
    }

    public Optional<ProgressMaxEvent> maxEvent() {
        return Optional.empty();
    }

    public Optional<ProgressIncrementEvent> incrementEvent() {
        return Optional.empty();
    }

    /**
     * Both helpers post unconditionally, since there is no reference to check.
     */
    public static void postMax(int max) {
        new ProgressMaxEvent(max).post();
    }

    public static void postIncrement() {
        new ProgressIncrementEvent().post();
    }
}
