package se.cyvonor.carlotta.rigby.webstart.common;

/**
 * Unchecked, so it can leave the lambdas and stream stages that the launcher is built of.
 */
public class LaunchException extends RuntimeException {

	public LaunchException(String message) {
		super(message);
	}

	public LaunchException(Throwable cause) {
		super(cause);
	}

	public LaunchException(String message, Throwable cause) {
		super(message, cause);
	}
}
