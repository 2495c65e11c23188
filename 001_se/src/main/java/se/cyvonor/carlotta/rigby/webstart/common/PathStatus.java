/*
 * Immutable pair of a path and whether that path existed; it defines no equals, so equality is
 * identity.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.nio.file.Path;

public class PathStatus {
    
    private final Path path;
    private final boolean existed;

    public PathStatus(Path p, boolean existed) {
        path = p;
        this.existed = existed;
    }
    
    public Path getPath() {
        return path;
    }
    
    public boolean existed() {
        return existed;
    }
}
