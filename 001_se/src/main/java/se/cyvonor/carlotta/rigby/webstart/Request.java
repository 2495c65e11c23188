/*
 * Immutable pair of an action and the URI it applies to, created only through the four factory
 * methods.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.net.URI;

public class Request {
	private final ManagerAction action;
	private final URI uri;

	private Request(ManagerAction action, URI uri) {
		this.action = action;
		this.uri = uri;
	}

	public ManagerAction getAction() {
		return action;
	}

	public URI getUri() {
		return uri;
	}

	public static Request install(URI uri) {
		return new Request(ManagerAction.INSTALL, uri);
	}
	public static Request launch(URI uri) {
		return new Request(ManagerAction.LAUNCH, uri);
	}
	public static Request remove(URI uri) {
		return new Request(ManagerAction.REMOVE, uri);
	}
	/**
	 * Clearing the cache concerns no single application, so its URI is null.
	 */
	public static Request clearCache() {
		return new Request(ManagerAction.CLEAR_CACHE, null);
	}
}
