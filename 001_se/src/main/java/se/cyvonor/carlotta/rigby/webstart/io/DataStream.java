/*
 * DataStream whose filter adds one wrapper and returns another DataStream with the same
 * StreamInfo, so Data can chain filters freely.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.InputStream;

public class DataStream extends AbstractDataStream<InputStream> {

	public DataStream(InputStream inputStream, StreamInfo streamInfo) {
		super(inputStream, streamInfo);
	}

	public DataStream filter(StreamWrapper<? extends InputStream> wrapper) {
		return new DataStream(wrap(wrapper, getInputStream()), getStreamInfo());
	}
}
