/*
 * Thrown by Data's request when connecting fails outright, keeping the request URI and the
 * ConnectException as cause.
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

import java.net.URI;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class ServerNotAvailableException extends LaunchException {

	private final URI target;

	public ServerNotAvailableException(URI target, Throwable cause) {
		super(cause);
		this.target = target;
	}

	public URI getTarget() {
		return target;
	}
}
