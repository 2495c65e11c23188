/*
 * Copies a data stream into a newly created repository item and returns the stream's StreamInfo.
 * AbstractArchive extends it and calls write once per file entry, each time copying from the
 * current position of the shared stream.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.InputStream;

import org.slf4j.Logger;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;

public class FileSaver {

	private final Logger logger = Main.getLogger();
	private final AbstractDataStream<?> dataStream;

	public FileSaver(AbstractDataStream<? extends InputStream> dataStream) {
		this.dataStream = dataStream;
	}

	protected AbstractDataStream<?> getDataStream() {
		return dataStream;
	}

	public StreamInfo write(RepositoryItem target) {
		logger.info(String.format("saving %s...", target));
		target.createNew((outputStream, arg) -> dataStream.getInputStream().transferTo(outputStream), null);
		return dataStream.getStreamInfo();
	}
}
