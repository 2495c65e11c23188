package se.cyvonor.carlotta.rigby.webstart.ui;

/**
 * Marker interface.
 */
public interface ValueListener {
    
}
