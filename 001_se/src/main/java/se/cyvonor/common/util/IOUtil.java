/*
 * Static helpers for reading, writing, copying and (de)serializing byte streams and files. The
 * file helpers open a stream, hand it to a caller-supplied IOHandler, and close it in a finally
 * block, so a handler must not keep the stream after it returns. readFromBufferedFile and
 * readFromZipFile stack further wrappers on top of readFromFile. copyFile nests writeToFile inside
 * readFromBufferedFile and then drives the copy loop. That loop asks an optional CopyListener for
 * permission before each read, and aborts with CopyCancelledException when the listener returns
 * false. Object serialization uses Java's ObjectOutputStream and ObjectInputStream, and
 * deserialize falls back to a caller-given default value when decoding fails.
 */
package se.cyvonor.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Misc I/O utility methods.
 */
public final class IOUtil {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private IOUtil() {
    }

    /**
     * Fully read a buffer.
     */
    public static void readFully(byte[] buf, InputStream inputStream)
        throws IOException {
        final int length = buf.length;
        int off = 0;
        while (off < length) {
            // A single read may return fewer bytes than requested, so each pass asks only for the
            // bytes still missing, starting at off.
            final int r = inputStream.read(buf, off, length - off);
            // End of stream before the buffer is full is an error, not a short result; a 10-byte
            // buffer over a 6-byte stream fails with offset=6, length=10.
            if (r == -1) {
                throw new EOFException(
                    "could not read entire buffer: offset=" + off + ", length="
                        + length);
            }
            off += r;
        }
    }

    /**
     * Copy from one stream to another.
     */
    public static void copy(InputStream input, OutputStream output,
                            long origLen, byte[]... buffers)
        throws IOException {
        // Same copy with no progress listener.
        copy(input, output, origLen, null, buffers);
    }

    /**
     * Copy from one stream to another.
     */
    public static void copy(InputStream input, OutputStream output,
                            long origLen, CopyListener copyListener,
                            byte[]... buffers)
        throws IOException {
        // Reorders the arguments into the multi-output form with output as the only target; the
        // varargs buffers go through Util.nvl to become the optional copy buffer.
        copy(input, origLen, copyListener, Util.nvl(buffers), output);
    }

    /**
     * Copy from one stream to multiple others.
     *
     * @param input        input stream
     * @param origLen      length to read (0 to end)
     * @param copyListener optional listener to receive progress information
     * @param buf          optional copy buffer
     * @param outputs      output streams
     * @throws IOException error reading or writing
     * @throws CopyCancelledException copying was cancelled in the listener
     */
    public static void copy(InputStream input, long origLen,
                            CopyListener copyListener,
                            byte[] buf, OutputStream... outputs)
        throws IOException {
        long len = origLen;
        // A non-positive origLen means copy to end of stream, with Long.MAX_VALUE as the remaining
        // count; origLen keeps its original value so the end-of-stream check below can tell the
        // two modes apart.
        if (len <= 0) len = Long.MAX_VALUE;
        // The default buffer is 24 KiB, or smaller when fewer bytes are expected: origLen=1000
        // gives a 1000-byte buffer. The int cast cannot overflow because min caps the value at
        // 24576.
        if (buf == null || buf.length == 0) buf = new byte[(int) Math
            .min(len, 24 * 1024)];
        for (; len > 0; ) {
            if (copyListener != null) {
                // Called before every read, including the first one with done=0. With origLen=1000
                // and 400 bytes copied, the call is progress(400, 1000), and a false result
                // cancels the copy.
                if (!copyListener.progress(origLen - len, origLen)) {
                    throw new CopyCancelledException();
                }
            }
            final int r = input.read(buf);
            switch (r) {
                case -1:
                    // End of stream is accepted only in copy-to-end mode; a known length that runs
                    // out early is an error.
                    if (origLen > 0) {
                        throw new IOException("unexpected end-of-stream");
                    }
                    if (copyListener != null) {
                        // done
                        copyListener.progress(origLen, origLen);
                    }
                    return;
                case 0:
                    // A zero-byte read writes nothing and the loop reads again.
                    break; // loop
                default:
                    // Each chunk goes to every output in turn; a write failure on one output stops
                    // the copy for all of them.
                    for (final OutputStream output : outputs) {
                        output.write(buf, 0, r);
                    }
                    len -= r;
                    break;
            }
        }
    }

    /**
     * Read all data from an input stream.
     *
     * @param inputStream  input stream
     * @param outputStream output stream
     * @param <T>          output stream type
     * @return output stream
     * @throws IOException error reading or writing
     */
    public static <T extends OutputStream> T readAll(
        InputStream inputStream,
        T outputStream) throws IOException {
        // Copies in 2048-byte chunks until the input is exhausted.
        final byte[] buf = new byte[2048];
        for (; ; ) {
            final int r = inputStream.read(buf);
            // Stops on end of stream, and also on a zero-byte read.
            if (r <= 0) break;
            outputStream.write(buf, 0, r);
        }
        // Returns the same stream so calls can chain, e.g. readAll(in, new
        // ByteArrayOutputStream()).toByteArray().
        return outputStream;
    }

    /**
     * Process an output stream for a regular file.
     */
    public static <V> V writeToFile(final File targetFile,
                                    IOHandler<FileOutputStream, V, IOException> handler)
        throws IOException {
        FileOutputStream outputStream = null;
        // wasCreated is set only after the FileOutputStream has opened, so a failure to open never
        // deletes an existing file at the target path.
        boolean success = false, wasCreated = false;
        try {
            outputStream = new FileOutputStream(targetFile);
            wasCreated = true;
            V result = null;
            // With no handler, the target is just created or truncated to empty, and the result is
            // null.
            if (handler != null) {
                result = handler.perform(outputStream);
            }
            // Set only after the handler returned without throwing; any exception leaves it false.
            success = true;
            return result;
        } finally {
            // Closed before the delete below, so the file is no longer held open when it is
            // removed.
            Util.close(outputStream);
            if (!success) {
                // remove broken file
                if (wasCreated && targetFile.exists()) {
                    // Removes the partially written output after a failed handler; the delete
                    // result is not checked.
                    targetFile.delete();
                }
            }
        }
    }

    /**
     * Process an input stream from a regular file.
     */
    public static <V, E extends Exception> V readFromFile(
        File sourceFile,
        IOHandler<FileInputStream, V, E> handler)
        throws IOException, E {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            V result = null;
            if (handler != null) {
                result = handler.perform(inputStream);
            }
            return result;
        } catch (final CopyCancelledException ccEx) {
            // A cancellation stays recognisable to the caller.
            throw ccEx;
        } catch (final IOException ioEx) {
            // Other I/O failures, whether from opening the file or from the handler, are rewrapped
            // with the absolute path as message and the original as cause. Handler exceptions of
            // type E that are not IOExceptions pass through unchanged.
            final IOException wrapEx = new IOException(
                "could not read file " + sourceFile.getAbsolutePath());
            wrapEx.initCause(ioEx);
            throw wrapEx;
        } finally {
            Util.close(inputStream);
        }
    }

    /**
     * Process a random access file.
     */
    public static <V, E extends Exception> V operateOnRandomAccessFile(
        File sourceFile,
        String mode,
        IOHandler<RandomAccessFile, V, E> handler)
        throws IOException, E {
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(sourceFile, mode);
            // The caller chooses the access mode, e.g. "r" or "rw", as RandomAccessFile accepts
            // it.
            return handler.perform(randomAccessFile);
        } catch (IOException ioEx) {
            // Wrapped with the file path as in readFromFile, but with no separate case for
            // CopyCancelledException, so it gets wrapped as well.
            final IOException wrapEx = new IOException(
                "could not read file " + sourceFile.getAbsolutePath());
            wrapEx.initCause(ioEx);
            throw wrapEx;
        } finally {
            Util.close(randomAccessFile);
        }
    }

    /**
     * Process a buffered input stream for a regular file.
     */
    public static <V, E extends Exception> V readFromBufferedFile(
        File sourceFile,
        IOHandler<BufferedInputStream, V, E> handler)
        throws IOException, E {
        // Delegates with a buffer size of 16384.
        return readFromBufferedFile(sourceFile, 16384, handler);
    }

    /**
     * Process a buffered input stream for a regular file.
     */
    public static <V, E extends Exception> V readFromBufferedFile(
        File sourceFile, int bufSize,
        IOHandler<BufferedInputStream, V, E> handler)
        throws IOException, E {
        return readFromFile(sourceFile,
            new IOHandler<FileInputStream, V, E>() {
                public V perform(FileInputStream stream)
                    throws IOException, E {
                    // Wraps the file stream that readFromFile opened; IOExceptions thrown by the
                    // handler reach readFromFile's catch and are wrapped with the file path there.
                    final BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(
                            stream);
                    try {
                        return handler.perform(bufferedInputStream);
                    } finally {
                        // The wrapper is closed before readFromFile closes the underlying file
                        // stream in its own finally.
                        Util.close(bufferedInputStream);
                    }
                }
            });
    }

    /**
     * Process a zip input stream for a regular file.
     */
    public static <V, E extends Exception> V readFromZipFile(
        File sourceFile,
        IOHandler<ZipInputStream, V, E> handler)
        throws IOException, E {
        return readFromBufferedFile(sourceFile,
            new IOHandler<BufferedInputStream, V, E>() {
                public V perform(BufferedInputStream stream)
                    throws E, IOException {
                    // The zip stream reads through the buffered file stream; the handler moves
                    // between entries itself.
                    final ZipInputStream zipInputStream = new ZipInputStream(
                        stream);
                    try {
                        return handler.perform(zipInputStream);
                    } finally {
                        // Closed before the buffered and file streams beneath it are closed by the
                        // enclosing helpers.
                        Util.close(zipInputStream);
                    }
                }
            });
    }

    /**
     * Copy a file.
     */
    public static void copyFile(final File srcFile,
                                final File targetFile,
                                CopyListener... copyListeners) throws IOException {
        readFromBufferedFile(srcFile,
            new IOHandler<BufferedInputStream, Void, IOException>() {
                public Void perform(final BufferedInputStream inputStream) throws IOException {
                    // The target is opened only after the source has opened, so a missing source
                    // never creates the target, and a failed copy deletes the target through
                    // writeToFile.
                    writeToFile(targetFile,
                                new IOHandler<FileOutputStream, Void, IOException>() {
                                    public Void perform(FileOutputStream outputStream) throws IOException {
                                        // Copies exactly srcFile.length() bytes; a zero-length
                                        // source puts copy into end-of-stream mode. Util.first
                                        // over the varargs supplies the single listener passed on.
                                        IOUtil.copy(inputStream, outputStream, srcFile.length(),
                                                    Util.first(Arrays.asList(copyListeners)));
                                        return null;
                                    }
                                });
                    return null;
                }
            });
    }

    /**
     * Read entire file into a byte array.
     */
    public static byte[] readFile(File f) throws IOException {
        ByteBuffer buf = readFile(f, null);
        if (buf == null) {
            // Null for a missing, non-regular or empty file, not an empty array.
            return null;
        }
        // The backing array is exactly the file length, because with no initial buffer a new array
        // of len bytes was wrapped.
        return buf.array();
    }

    /**
     * Read entire file into a byte buffer.
     */
    public static ByteBuffer readFile(final File f,
                                      final ByteBuffer initialBuf)
        throws IOException {
        if (!f.exists() || !f.isFile()) {
            return null;
        }
        // A ByteBuffer is indexed by int, so files above Integer.MAX_VALUE bytes are rejected.
        if (f.length() > Integer.MAX_VALUE) {
            throw new IOException("file too large: " + f.length());
        }
        final int len = (int) f.length();
        if (len == 0) {
            // Empty files give null rather than an empty buffer, so callers must treat null as no
            // content.
            return null;
        }
        return readFromFile(f,
            new IOHandler<FileInputStream, ByteBuffer, IOException>() {
                public ByteBuffer perform(FileInputStream stream)
                    throws IOException {
                    FileChannel fc = null;
                    ByteBuffer buf;
                    // The caller's buffer is reused only if it can hold the whole file. It is
                    // cleared and limited to len, so a 4096-byte buffer reading a 100-byte file
                    // ends with position 100 and limit 100.
                    if (initialBuf != null && initialBuf.capacity() >= len) {
                        buf = initialBuf;
                        buf.clear();
                        buf.limit(len);
                    } else {
                        final byte[] data = new byte[len];
                        buf = ByteBuffer.wrap(data);
                    }
                    fc = stream.getChannel();
                    // The buffer is returned unflipped, with position equal to limit; readers
                    // using get() must flip or rewind it first.
                    while (buf.hasRemaining()) {
                        final int r = fc.read(buf);
                        // A read of zero or -1 before the buffer is full is reported as an error
                        // instead of returning a partial buffer.
                        if (r <= 0) {
                            throw new IOException("read returned " + r);
                        }
                    }
                    return buf;
                }
            });
    }

    /**
     * Get an input stream that will not close on {@link InputStream#close()}.
     *
     * @param inputStream input stream
     * @return non-closing input stream wrapper
     */
    public static InputStream nonClosing(InputStream inputStream) {
        // Only close is overridden, as a no-op; reads and the other methods pass through to the
        // wrapped stream, which the caller must close.
        return new FilterInputStream(inputStream) {
            @Override
            public void close() {}
        };
    }

    /**
     * Serialize object to an output stream.
     *
     * @param out output stream
     * @return output stream
     */
    public static <T extends OutputStream> T serialize(
        Object value, T out) throws IOException {
        final ObjectOutputStream oos = new ObjectOutputStream(out);
        try {
            oos.writeObject(value);
            // Flush pushes ObjectOutputStream's internal buffer into out before out is returned.
            oos.flush();
            return out;
        } finally {
            Util.close(oos);
        }
    }

    /**
     * Serialize object to byte array.
     */
    public static byte[] serialize(Object value) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream keeps its bytes after close, so toByteArray still works after
        // serialize has closed its wrapper.
        serialize(value, baos);
        return baos.toByteArray();
    }

    /**
     * Deserialize object from an input stream.
     *
     * @param defaultValue the return value if it cannot be deserialized
     */
    public static <T> T deserialize(InputStream inputStream,
                                    Class<T> valueClass,
                                    T defaultValue) throws IOException {
        final Logger logger = LoggerFactory.getLogger(IOUtil.class);
        // Constructing the ObjectInputStream reads the stream header. It sits outside the try, so
        // an empty or corrupt header reaches the caller as an IOException instead of producing
        // defaultValue.
        final ObjectInputStream ois = new ObjectInputStream(inputStream);
        try {
            // Class.cast throws ClassCastException when the stored object has a different type;
            // the generic catch turns that into defaultValue.
            return valueClass.cast(ois.readObject());
        } catch (final InvalidClassException icEx) {
            // An incompatible class version is logged without a stack trace and gives
            // defaultValue.
            logger.warn("could not deserialize value: " + icEx.getMessage() +
                        ", invalid class: " + valueClass);
            return defaultValue;
        } catch (final Exception ex) {
            logger.warn("could not deserialize value: " + ex.getMessage() +
                        ", class: " + valueClass, ex);
            return defaultValue;
        } finally {
            Util.close(ois);
        }
    }

    /**
     * Function that may throw I/O errors.
     */
    public interface IOHandler<T, V, E extends Exception> {
        /**
         * Perform function
         *
         * @param arg argument
         * @return result
         * @throws E  exception
         * @throws IOException I/O error
         */
        V perform(T arg) throws E, IOException;
    }

    /**
     * Copy listener.
     */
    public interface CopyListener {
        /**
         * Call progress.
         *
         * @param done  done
         * @param total total
         * @return true to continue
         */
        boolean progress(long done, long total);
    }

    /**
     * Extends IOException so it can pass through the IOHandler and copy signatures; readFromFile
     * rethrows it without wrapping.
     */
    public static class CopyCancelledException extends IOException {
    }
}
