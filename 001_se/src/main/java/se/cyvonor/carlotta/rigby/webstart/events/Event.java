/*
 * Root of all event kinds; each subclass routes post to its own hub.
 */
package se.cyvonor.carlotta.rigby.webstart.events;

public abstract class Event {

    public abstract void post();

}
