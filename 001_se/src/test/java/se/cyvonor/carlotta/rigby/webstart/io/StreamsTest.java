/*
 * Checks that VerifyingInputStream throws once signed data fails verification and that
 * LimitedInputStream throws once more than its limit is read. Signatures are made with the key
 * file under stubs/keys and the algorithm that VerifyingInputStream declares. Both streams are
 * exercised through bulk reads, single-byte reads and skips, because each of these paths must be
 * checked.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.InvalidSignatureException;

/**
 * Downloads (jobs 2 and 17) are checked against their signature and capped in size; single-byte
 * reads and skips are checked like array reads.
 */
class StreamsTest {

    private static final byte[] DATA = "signed content of a jar".getBytes(StandardCharsets.UTF_8);

    private static byte[] sign(byte[] data) throws Exception {
        // The key file is Base64 text with line breaks, which the MIME decoder ignores, holding a
        // PKCS#8 DER key; the path is relative to the working directory.
        byte[] der = Base64.getMimeDecoder().decode(Files.readAllBytes(Path.of("../stubs/keys/carlotta_client.key")));
        Signature signature = Signature.getInstance(VerifyingInputStream.ALGORITHM);
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        signature.update(data);
        return signature.sign();
    }

    /**
     * The supplier creates the exception thrown on a mismatch, so its message names the resource.
     */
    private static InputStream verifying(byte[] data, byte[] signature) {
        return VerifyingInputStream.wrap(new ByteArrayInputStream(data), signature,
                () -> new InvalidSignatureException("a.jar"));
    }

    /**
     * The result is sized to DATA, so this helper fits only streams that yield no more bytes than
     * DATA.
     */
    private static byte[] readBytewise(InputStream in) throws IOException {
        byte[] result = new byte[DATA.length];
        int i = 0;
        for (int b; (b = in.read()) != -1; ) {
            result[i++] = (byte) b;
        }
        return result;
    }

    @Test
    void wrongSignatureFailsAtTheEndOfData() throws Exception {
        byte[] signature = sign(DATA);
        assertArrayEquals(DATA, verifying(DATA, signature).readAllBytes());
        assertArrayEquals(DATA, readBytewise(verifying(DATA, signature)));

        byte[] tampered = DATA.clone();
        // Flipping one bit of the fourth byte is enough to fail verification.
        tampered[3] ^= 1;
        InputStream in = verifying(tampered, signature);
        // The exception carries the message that the supplier gave it.
        assertEquals("a.jar", assertThrows(InvalidSignatureException.class, () -> readBytewise(in)).getMessage());
        // A signature over different content fails for the original data too.
        assertThrows(InvalidSignatureException.class, () -> verifying(DATA, sign(tampered)).readAllBytes());
        // Skipped bytes are verified too.
        InputStream skipping = verifying(tampered, signature);
        // Skipping past the end consumes every byte, and those bytes must still verify.
        assertThrows(InvalidSignatureException.class, () -> skipping.skip(DATA.length + 1));
    }

    @Test
    void readingPastTheLimitFails() throws Exception {
        // A limit equal to the data length passes; one byte less fails.
        assertArrayEquals(DATA, new LimitedInputStream(new ByteArrayInputStream(DATA), DATA.length).readAllBytes());
        assertThrows(LaunchException.class,
                () -> new LimitedInputStream(new ByteArrayInputStream(DATA), DATA.length - 1).readAllBytes());
        // Single-byte reads go through read(byte[], int, int), so they are counted too.
        assertThrows(LaunchException.class,
                () -> readBytewise(LimitedInputStream.limited(DATA.length - 1).wrap(new ByteArrayInputStream(DATA))));
        // Skipping 5 bytes under a limit of 4 fails, just as reading them would.
        assertThrows(LaunchException.class,
                () -> new LimitedInputStream(new ByteArrayInputStream(DATA), 4).skip(5));
    }
}
