package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the checking streams: every read, of single bytes and of arrays alike, goes through
 * read(byte[], int, int), so that a subclass that overrides it sees every byte.
 */
public class WrappedInputStream extends FilterInputStream {

	public WrappedInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int r;
		do {
			r = read(b, 0, 1);
		} while (r == 0);
		return r == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Skipping reads the bytes, so that they are seen too.
	 */
	@Override
	public long skip(long n) throws IOException {
		byte[] buf = new byte[8192];
		long skipped = 0;
		while (skipped < n) {
			int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			if (r == -1) {
				break;
			}
			skipped += r;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
