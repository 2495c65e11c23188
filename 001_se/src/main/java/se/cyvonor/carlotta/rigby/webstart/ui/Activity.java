/*
 * Holds one activity's id, status, display text, priority and optional byte count as an immutable
 * row. ActivityModel matches these rows by id and groups them by priority.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

public class Activity {
    private final String id;
    private final ActivityStatus status;
    private final String info;
    private final Priority priority;
    /**
     * Boxed so it may be null. ActivityModel.getByteCount skips null counts when summing.
     */
    private final Long byteCount;

    public Activity(String id, ActivityStatus status, String info, Priority priority,
                    Long byteCount) {
        this.id = id;
        this.status = status;
        this.info = info;
        this.priority = priority;
        this.byteCount = byteCount;
    }

    public String getId() {
        return id;
    }

    public ActivityStatus getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public Priority getPriority() {
        return priority;
    }

    public Long getByteCount() {
        return byteCount;
    }
}
