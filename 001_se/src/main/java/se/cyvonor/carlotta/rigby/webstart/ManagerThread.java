/*
 * Runs requests from a shared blocking queue one at a time, so no two manager actions overlap.
 * Each request gets a fresh Manager in try-with-resources, so its stop event is posted even when
 * the action throws. Such exceptions are reported and the loop goes on.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

import se.cyvonor.common.util.InstanceManagement;

public class ManagerThread extends Thread {

	private final Storage storage;

	private final LinkedBlockingQueue<Request> requestQueue;

	private final InstanceManagement mgmt;

	public ManagerThread(Storage storage, InstanceManagement mgmt, LinkedBlockingQueue<Request> requestQueue) {
		super("Carlotta Webstart Manager Thread");
		this.requestQueue = requestQueue;
		this.storage = storage;
		this.mgmt = mgmt;
	}


	public InstanceManagement getMgmt() {
		return mgmt;
	}

	public Storage getStorage() {
		return storage;
	}

	public LinkedBlockingQueue<Request> getRequestQueue() {
		return requestQueue;
	}


	@Override
	public void run() {
		final Logger logger = Main.getLogger();
		logger.info("manager thread started");
		try {
			while ( true ) {
				Request request = requestQueue.take();
				if ( request == null ) {
					continue;
				}
				try ( Manager manager = new Manager(request, this) ) {
					manager.manage();
				}
				catch ( Exception ex ) {
					Main.reportException(ex);
				}
			}
		} catch ( Throwable t ) {
			// Only failures outside a single request, such as an interrupt while waiting in take,
			// end the thread.
			Main.reportException(t);
		}
	}
}
