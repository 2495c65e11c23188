/*
 * Unchecked exception for startup failures, so helpers and stream lambdas can throw it without
 * declaring it.
 */
package se.cyvonor.carlotta.rigby.runtime;

public class CarlottaRuntimeException extends RuntimeException {
    public CarlottaRuntimeException(String message) {
        super(message);
    }
    public CarlottaRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
    public CarlottaRuntimeException(Throwable cause) {
        super(cause);
    }
}
