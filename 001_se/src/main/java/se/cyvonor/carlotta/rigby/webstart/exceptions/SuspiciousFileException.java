/*
 * Verification failure about a file, carrying only a message.
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

public class SuspiciousFileException extends VerificationException {

	public SuspiciousFileException(String message) {
		super(message);
	}
}
