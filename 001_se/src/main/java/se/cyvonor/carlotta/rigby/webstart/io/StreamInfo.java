/*
 * Immutable holder for a stream's name, length and optional MIME type and signature bytes, with
 * plain getters.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.util.Optional;

public class StreamInfo {
    private final String name;
    private final long length;
    private final Optional<String> mimeType;
    private final Optional<byte[]> signature;

    public StreamInfo(String name, long length, Optional<String> mimeType, Optional<byte[]> signature) {
        this.name = name;
        this.length = length;
        this.mimeType = mimeType;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public Optional<String> getMimeType() {
        return mimeType;
    }

    public long getLength() {
        return length;
    }

    public Optional<byte[]> getSignature() {
        return signature;
    }
}
