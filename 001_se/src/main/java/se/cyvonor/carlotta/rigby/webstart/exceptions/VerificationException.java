/*
 * Common parent of the signature and suspicious-file failures, itself an unchecked
 * LaunchException.
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class VerificationException extends LaunchException {

	public VerificationException(String message) {
		super(message);
	}
}
