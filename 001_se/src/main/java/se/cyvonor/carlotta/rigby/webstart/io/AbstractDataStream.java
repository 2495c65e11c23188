/*
 * Pairs an input stream with its StreamInfo and lets callers layer stream wrappers on top while
 * keeping the same StreamInfo. close and wrap turn IOException into the unchecked LaunchException,
 * so try-with-resources blocks and lambdas that use them need no catch.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.io.InputStream;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class AbstractDataStream<I extends InputStream> implements AutoCloseable {

	private final I inputStream;
	private final StreamInfo streamInfo;

	public AbstractDataStream(I inputStream, StreamInfo streamInfo) {
		this.inputStream = inputStream;
		this.streamInfo = streamInfo;
	}

	public I getInputStream() {
		return inputStream;
	}

	public StreamInfo getStreamInfo() {
		return streamInfo;
	}

	@Override
	public void close() {
		try {
			inputStream.close();
		} catch (IOException ioEx) {
			throw new LaunchException(ioEx);
		}
	}

	/**
	 * The receiver keeps the unwrapped stream; the result shares its StreamInfo.
	 */
	public <W extends InputStream> AbstractDataStream<W> append(StreamWrapper<W> wrapper) {
		return new AbstractDataStream<>(wrap(wrapper, inputStream), streamInfo);
	}

	public static <I extends InputStream> I wrap(StreamWrapper<I> wrapper, InputStream inputStream) {
		try {
			return wrapper.wrap(inputStream);
		} catch (IOException ioEx) {
			throw new LaunchException(ioEx);
		}
	}
}
