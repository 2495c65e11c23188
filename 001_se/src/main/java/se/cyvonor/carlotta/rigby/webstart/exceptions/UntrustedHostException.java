/*
 * Launch failure for a host given as a string, which serves as both the message and the target.
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class UntrustedHostException extends LaunchException {

	private final String target;

	public UntrustedHostException(String target) {
		super(target);
		this.target = target;
	}

	public String getTarget() {
		return target;
	}
}
