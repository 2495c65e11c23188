/*
 * Thrown by Data when a download answers 404 or 302. It keeps the URI and the status, and its
 * message reads like "http status 404".
 */
package se.cyvonor.carlotta.rigby.webstart.exceptions;

import java.net.URI;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class ResourceNotFoundException extends LaunchException {

	private final URI target;
	private final int status;

	public ResourceNotFoundException(URI target, int status) {
		super(String.format("http status %d", status));
		this.target = target;
		this.status = status;
	}

	public URI getTarget() {
		return target;
	}

	public int getStatus() {
		return status;
	}
}
