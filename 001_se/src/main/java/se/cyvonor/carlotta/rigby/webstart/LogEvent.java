/*
 * Carries one log event: a private copy of a slice of bytes, a path, or neither. Each public
 * constructor fills at most one field, so an event holds bytes, a path, or is the empty show
 * request.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.nio.file.Path;
import java.util.Optional;

public class LogEvent {

    private final byte[] bytes;

    private final Path path;

    public LogEvent(byte[] data, int offset, int len) {
        this(new byte[len], null);
        // Copies len bytes from offset so the caller may reuse its buffer; an out-of-range slice
        // throws IndexOutOfBoundsException.
        System.arraycopy(data, offset, bytes, 0, len);
    }

    public LogEvent(Path path) {
        this(null, path);
    }

    public LogEvent() {
        this(null, null);
    }

    private LogEvent(byte[] bytes, Path path) {
        this.bytes = bytes;
        this.path = path;
    }

    public Optional<byte[]> getBytes() {
        return Optional.ofNullable(bytes);
    }

    public Optional<Path> getPath() {
        return Optional.ofNullable(path);
    }

    // an event carrying neither bytes nor a path is a request to show the log
    public boolean isShow() {
        return bytes==null && path==null;
    }
}
