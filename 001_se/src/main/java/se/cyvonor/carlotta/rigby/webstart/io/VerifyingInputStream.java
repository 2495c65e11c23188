/*
 * Passes reads through while feeding every byte read into a SHA512withRSA Signature. The Signature
 * is set up with a public key loaded from a class-path resource. When the wrapped stream reports
 * end of data, the accumulated bytes are checked against the expected signature; a mismatch throws
 * the caller-supplied exception. Instances are made through wrap, which loads the key lazily.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.function.Supplier;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Util;

public class VerifyingInputStream extends WrappedInputStream {
    public static final String ALGORITHM = "SHA512withRSA";

    private static final String PUBLIC_KEY_RESOURCE = "carlotta_client.pub";
    /**
     * Cached key shared by all instances. It is filled on the first wrap call under the class
     * lock.
     */
    private static PublicKey publicKey;
    private final byte[] expectedSignature;
    private final Signature actualSignature;
    private final Supplier<LaunchException> failSupplier;

    public VerifyingInputStream(InputStream in, byte[] expectedSignature, Signature actualSignature,
            Supplier<LaunchException> failSupplier) {
        super(in);
        this.actualSignature = actualSignature;
        this.expectedSignature = expectedSignature;
        this.failSupplier = failSupplier;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = super.read(b, off, len);
        if (r == -1) {
            boolean verified;
            try {
                // A SignatureException, for example from a malformed expected signature, is
                // wrapped in LaunchException. A clean mismatch returns false instead.
                verified = actualSignature.verify(expectedSignature);
            } catch (SignatureException sEx) {
                throw new LaunchException(sEx);
            }
            if (!verified) {
                // The caller chooses which exception reports a failed verification.
                throw failSupplier.get();
            } else {
                return -1;
            }
        }

        try {
            // Only the r bytes actually read, starting at off, are added, so unused buffer space
            // never reaches the digest.
            this.actualSignature.update(b, off, r);
        } catch (Exception ex) {
            throw new LaunchException(ex);
        }
        return r;
    }

    /**
     * The resource sits beside this class and is decoded with the MIME Base64 decoder, which skips
     * line separators. The resulting bytes are parsed as an X.509-encoded RSA public key. A
     * missing resource fails requireNonNull, and that or any other failure is reported as
     * LaunchException.
     */
    private static PublicKey loadPublicKey() {
        final Class<?> resourceRoot = VerifyingInputStream.class;
        try (final InputStream publicKeyInputStream = resourceRoot.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            Objects.requireNonNull(publicKeyInputStream,
                    String.format("could not read %s.%s resource", resourceRoot.getName(), PUBLIC_KEY_RESOURCE));
            final byte[] pemBytes = Util.readAll(publicKeyInputStream);
            final byte[] derBytes = Base64.getMimeDecoder().decode(pemBytes);

            EncodedKeySpec spec = new X509EncodedKeySpec(derBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(spec);
        } catch (Exception ex) {
            throw new LaunchException("could not load public key", ex);
        }
    }

    /**
     * Each stream gets its own Signature because a Signature holds running state; only the key is
     * shared.
     */
    public static synchronized VerifyingInputStream wrap(InputStream inputStream, byte[] expectedSignature,
            Supplier<LaunchException> failSupplier) {
        try {
            if (publicKey == null) {
                publicKey = loadPublicKey();
            }
            Signature actualSignature = Signature.getInstance(ALGORITHM);
            actualSignature.initVerify(publicKey);
            return new VerifyingInputStream(inputStream, expectedSignature, actualSignature, failSupplier);

        } catch (InvalidKeyException | NoSuchAlgorithmException ex) {
            throw new LaunchException(ex);
        }

    }
}
