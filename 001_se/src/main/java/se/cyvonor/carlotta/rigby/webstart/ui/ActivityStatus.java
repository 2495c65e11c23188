/*
 * Names the states an activity can report, from starting through downloading, unpacking and
 * completion.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

public enum ActivityStatus {
    STARTING, FAILED, COMPLETED, CANCELLED, PENDING, DELETED, DOWNLOADING, UNPACKING
}
