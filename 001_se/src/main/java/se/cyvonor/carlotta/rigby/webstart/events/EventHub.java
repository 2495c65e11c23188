/*
 * Keeps a list of observers. On post it schedules one task through Main.invokeLater, which passes
 * the event to each observer in the order they were registered.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.Main;

public class EventHub<T> {
    private static final Logger logger = LoggerFactory.getLogger(EventHub.class);
    private final List<Consumer<T>> observers = new ArrayList<>();

    public void addObserver(Consumer<T> observer) {
        observers.add(observer);
    }

    public void post(T event) {
        // With no observers registered, nothing is scheduled and the event is dropped.
        if (observers.isEmpty()) {
            return;
        }
        Main.invokeLater(() -> observers.forEach(observer -> {
            try {
                observer.accept(event);
            } catch (Exception ex) {
                logger.error("could not deliver event", ex);
            }
        }));
    }
}
