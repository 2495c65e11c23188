package se.cyvonor.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Gives the bytes that a ByteArrayOutputStream has collected.
 */
public final class CapturingByteArrayStream {

    private CapturingByteArrayStream() {
    }

    public static byte[] capture(ByteArrayOutputStream out) {
        return out.toByteArray();
    }
}
