/*
 * Unchecked launch failure for a missing runtime, carrying only a message.
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class MissingRuntimeException extends LaunchException {

	public MissingRuntimeException(String message) {
		super(message);
	}
}
