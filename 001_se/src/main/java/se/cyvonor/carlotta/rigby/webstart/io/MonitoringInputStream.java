/*
 * Passes reads through to a wrapped stream while counting bytes and posting progress events with a
 * percentage of the expected length. It also posts a completion event with the elapsed
 * milliseconds when the stream ends.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import se.cyvonor.carlotta.rigby.webstart.events.DataEvent;
import se.cyvonor.carlotta.rigby.webstart.ui.ActivityStatus;

public class MonitoringInputStream extends WrappedInputStream {

    private final ActivityStatus status;
    private final URI uri;
    private final long length;
    private final long startTimeInMillis = System.currentTimeMillis();
    private int previousValue;
    private long previousPostTimeInMillis;
    private long acc;

    public MonitoringInputStream(URI uri, ActivityStatus status,
            InputStream in, long length) {
        super(in);
        this.uri = uri;
        this.status = status;
        this.length = length;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = super.read(b, off, len);
        if (r == -1) {
            long delta = System.currentTimeMillis() - startTimeInMillis;
            DataEvent.postComplete(uri, length, delta);
            return -1;
        }
        if (r > 0) {
            acc += r;
            // length must be non-zero because it is the divisor. For example, acc 500 of length
            // 2000 gives 25.
            final int percentComplete = (int) ((acc * 100) / length);
            long now = System.currentTimeMillis();
            // Posts only when the percentage has changed and more than 750 ms have passed since
            // the last post. previousPostTimeInMillis starts at 0, so the first change posts at
            // once.
            if (percentComplete != previousValue && now - previousPostTimeInMillis > 750) {
                DataEvent.postProgress(uri, status, acc, percentComplete);
                previousValue = percentComplete;
                previousPostTimeInMillis = now;
            }
        }
        return r;
    }

}
