/*
 * Lets local processes send small command requests to this process and get replies, over a
 * loopback TCP socket, a Unix domain socket, or both. A listener is opened with inetListener or
 * unixListener, and handlers are added under command names with register. run() loops on a shared
 * selector, which start() runs on its own thread; it accepts one connection at a time and serves
 * it to completion before the next. Requests and responses are string maps in java.util.Properties
 * text format. Each message ends when the sender shuts down its output, and a received message
 * must be shorter than MAX_MESSAGE_SIZE bytes. The static send methods are the client side of the
 * same exchange, and turn I/O failures into an "exception" entry in the returned map.
 */
package se.cyvonor.common.util;

import static java.lang.String.format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mechanism to register commands that other processes can send to this process.
 */
public class InstanceManagement implements Runnable, AutoCloseable {

    /**
     * A received message must be strictly shorter than MAX_MESSAGE_SIZE bytes. READ_TIMEOUT_MILLIS
     * limits the server's read of a request, and every write on either side.
     */
    private static final int MAX_MESSAGE_SIZE = 2048, READ_TIMEOUT_MILLIS = 5000;

    private final Logger logger;
    /**
     * Used only to build the logger name.
     */
    private final Optional<Long> currentPid;
    /**
     * At most one server socket per protocol family; listen rejects a second one.
     */
    private final Map<ProtocolFamily, ServerSocketChannel> serverSocketMap;
    /**
     * Sorted by command name; reached only from the synchronized register and handle methods.
     */
    private final Map<String, UnaryOperator<Map<String, String>>> handlerMap;
    /**
     * Shared by listen, which registers server sockets, and run, which waits on them.
     */
    private final Selector selector;

    public InstanceManagement() throws IOException {
        currentPid = getCurrentPid();
        serverSocketMap = new HashMap<>();
        handlerMap = new TreeMap<>();
        selector = Selector.open();
        // The logger name carries the pid, or 0 when the pid is unavailable, e.g.
        // "...InstanceManagement.[pid=1234]".
        logger =
            LoggerFactory.getLogger(format("%s.[pid=%d]", getClass().getName(), currentPid.orElse(0L)));
    }

    /**
     * Listen with an inet socket on the loopback interface.
     *
     * @return port bound to
     * @throws IOException could not open socket
     */
    public int inetListener() throws IOException {
        // Port 0 lets the operating system pick a free port; the port actually bound is read back
        // from the socket.
        return ((InetSocketAddress) listen(of(0))).getPort();
    }

    /**
     * Listen on this path.
     *
     * @param p path
     * @throws IOException could not open socket
     */
    public void unixListener(Path p) throws IOException {
        listen(of(p));
    }

    private SocketAddress listen(SocketAddress socketAddress) throws IOException {
        final ProtocolFamily protocolFamily;
        // The protocol family follows from the address type; only inet and Unix domain addresses
        // are accepted.
        if (socketAddress instanceof InetSocketAddress) {
            protocolFamily = StandardProtocolFamily.INET;
        } else if (socketAddress instanceof UnixDomainSocketAddress) {
            protocolFamily = StandardProtocolFamily.UNIX;
        } else {
            throw new IllegalArgumentException(String.valueOf(socketAddress));
        }
        if (serverSocketMap.containsKey(protocolFamily)) {
            throw new IOException(format("already listening on %s", protocolFamily));
        }
        final ServerSocketChannel serverSocket = ServerSocketChannel.open(protocolFamily);
        try {
            // Non-blocking mode is required before a channel can be registered with a selector.
            serverSocket.configureBlocking(false);
            // Backlog of 5 pending connections.
            serverSocket.bind(socketAddress, 5);
            serverSocketMap.put(protocolFamily, serverSocket);
            serverSocket.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException ioEx) {
            // Closes the half-set-up socket before the error propagates.
            Util.close(serverSocket);
            throw ioEx;
        }
        // Wakes a thread blocked in run()'s select, so the loop selects again with the new key
        // included.
        selector.wakeup();
        return serverSocket.getLocalAddress();
    }

    private static SocketAddress getLocalAddress(ServerSocketChannel serverSocket) {
        try {
            return serverSocket.getLocalAddress();
        } catch (IOException ioEx) {
            // Rethrown unchecked so the method can be used inside Optional.map.
            throw new UncheckedIOException(ioEx);
        }
    }

    private static <T> Function<Object, T> caster(Class<T> tClass) {
        return o -> {
            // A mismatched type yields null, which Optional.map turns into an empty result.
            if (tClass.isAssignableFrom(o.getClass())) return tClass.cast(o);
            return null;
        };
    }

    private Optional<SocketAddress> getLocalAddress(StandardProtocolFamily protocolFamily) {
        // Empty when no listener of that family has been opened.
        return Optional.of(protocolFamily)
            .map(serverSocketMap::get)
            .map(InstanceManagement::getLocalAddress);
    }

    /**
     * Get inet listener port, if any.
     *
     * @return port bound to
     */
    public Optional<Integer> getPort() {
        return getLocalAddress(StandardProtocolFamily.INET)
            .map(caster(InetSocketAddress.class))
            .map(InetSocketAddress::getPort);
    }

    /**
     * Get unix domain socket path, if any.
     *
     * @return socket path
     */
    public Optional<Path> getPath() {
        return getLocalAddress(StandardProtocolFamily.UNIX)
            .map(caster(UnixDomainSocketAddress.class))
            .map(UnixDomainSocketAddress::getPath);
    }

    private static Optional<Long> getCurrentPid() {
        try {
            // Any failure to get the pid yields an empty value instead of an exception.
            return Optional.of(ProcessHandle.current()).map(ProcessHandle::pid);
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    @Override
    public void close() {
        // Closing the selector makes run()'s next selector call throw ClosedSelectorException,
        // which ends the loop quietly.
        serverSocketMap.values().forEach(Util::close);
        Util.close(selector);
    }

    /**
     * Register a handler.
     *
     * @param handler handler
     * @return {@code this}
     */
    public synchronized InstanceManagement register(
        String key, UnaryOperator<Map<String, String>> handler) {
        // A later registration under the same key replaces the earlier handler.
        handlerMap.put(key, handler);
        return this;
    }

    private static Map<String, String> propertiesToStringMap(Properties p) {
        final var result = new LinkedHashMap<String, String>();
        // Keys and values are converted with toString into an insertion-ordered map.
        p.forEach((key, value) -> result.put(key.toString(),
                                             Optional.ofNullable(value).map(Object::toString).orElse(
                                                 null)));
        return result;
    }

    private static Properties stringMapToProperties(Map<String, String> m) {
        final Properties p = new Properties();
        // Properties is a Hashtable, so a map with a null key or value makes putAll throw
        // NullPointerException.
        p.putAll(m);
        return p;
    }

    /**
     * Synchronized with register, so a lookup never races a registration; handler calls are also
     * serialized.
     */
    private synchronized Map<String, String> handle(Map<String, String> request) {
        final String cmd = request.get("cmd");
        Map<String, String> response = new LinkedHashMap<>();
        if (cmd == null) {
            // Error responses carry a single "error" entry: "no-cmd" when the request has no cmd,
            // "no-handler" when no handler is registered for it.
            response.put("error", "no-cmd");
        } else if (!handlerMap.containsKey(cmd)) {
            response.put("error", "no-handler");
        } else response = Optional.of(cmd)
                .map(handlerMap::get)
                .map(handler -> handler.apply(request))
                .orElse(response);
        return response;
    }

    @Override
    public void run() {
        try {
            for (; ; ) {
                // Blocks until a listener has a pending connection or listen calls wakeup.
                selector.select();
                for (final SelectionKey selectionKey : selector.selectedKeys()) {
                    if (!selectionKey.isAcceptable()) continue;
                    final ServerSocketChannel serverSocket =
                        (ServerSocketChannel) selectionKey.channel();
                    final SocketChannel socket = serverSocket.accept();
                    // In non-blocking mode accept returns null when no connection is actually
                    // pending.
                    if (socket == null) continue;
                    // Each connection is served completely, then closed, before the next key is
                    // handled, so a slow client delays others up to the read and write timeouts.
                    try (final Transport transport = new Transport(socket)) {
                        final String counterpart =
                            Optional.of(transport.getRemoteAddress()).map(Object::toString).filter(
                                s -> !s.isEmpty()).orElse("<unnamed>");
                        try {
                            final Map<String, String> request = transport.read(READ_TIMEOUT_MILLIS);
                            logger.info(format("received request from %s: %s",
                                               counterpart,
                                               request));
                            final Map<String, String> response = handle(request);
                            logger.info(format("sending response to %s: %s",
                                               counterpart,
                                               response));
                            transport.write(response);
                        } catch (IOException | RuntimeException ioEx) {
                            logger.warn(format("could not process call from %s: %s",
                                               counterpart,
                                               ioEx.getMessage()));
                            // ignore on this level
                        }
                    }
                }
            }
        } catch (ClosedSelectorException ignore) {
            // finish
        } catch (Throwable t) {
            // Any other failure ends the loop after it is logged.
            logger.warn("listener failed", t);
            // finish
        }
        logger.info("listener stopped");
    }

    /**
     * Start listener thread.
     *
     * @return running instance
     */
    @Deprecated
    public static InstanceManagement start() throws IOException {
        final InstanceManagement server = new InstanceManagement();
        // The listener thread is named after the class. Listeners can be opened after start,
        // because listen wakes the running selector.
        new Thread(server, format(InstanceManagement.class.getSimpleName())).start();
        return server;
    }

    /**
     * Send request to local process and get response.
     *
     * @param request request form
     * @return response form, or a form holding the exception message if communication failed
     */
    private static Map<String, String> send(SocketAddress socketAddress,
                                            Map<String, String> request,
                                            long readTimeout) throws IOException {
        final Logger logger = LoggerFactory.getLogger(InstanceManagement.class);
        // SocketChannel.open(address) connects in blocking mode, and Transport then switches the
        // channel to non-blocking.
        try (final Transport transport = new Transport(SocketChannel.open(socketAddress))) {
            logger.info(format("sending request to %s: %s", socketAddress, request));
            // write shuts down the output afterward, which marks the end of the request; the
            // response is then read until the server closes its side.
            transport.write(request);
            final Map<String, String> response = transport.read(readTimeout);
            logger.info(format("received response from %s: %s", socketAddress, response));
            return response;
        } catch (IOException ioEx) {
            // convert to response
            return Map.of("exception", ioEx.getMessage());
        }
    }

    public static Map<String, String> send(int port, long readTimeout, Map<String, String> request)
        throws IOException {
        // readTimeout is in milliseconds, as Transport.read uses it.
        return send(of(port), request, readTimeout);
    }

    public static Map<String, String> send(Path path, long readTimeout, Map<String, String> request)
        throws IOException {
        return send(of(path), request, readTimeout);
    }

    public static Map<String, String> send(int port, Path path, long readTimeout,
                                           Map<String, String> request)
        throws IOException {
        // A path takes precedence over the port when both are given.
        if (path != null) {
            return send(path, readTimeout, request);
        } // else
        return send(port, readTimeout, request);
    }

    private static SocketAddress of(int port) {
        // Only the loopback address is used, for listening and for connecting.
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    private static SocketAddress of(Path p) {
        return UnixDomainSocketAddress.of(p);
    }

    /**
     * Wraps one connection with a private selector, so that non-blocking reads and writes can wait
     * with a timeout.
     */
    private static class Transport implements AutoCloseable {

        private final SocketChannel socket;
        private final Selector selector;
        private final SelectionKey selectionKey;

        Transport(SocketChannel socket) throws IOException {
            this.socket = socket;
            try {
                selector = Selector.open();
            } catch (IOException ioEx) {
                // Closes the socket if no selector can be opened, so the caller does not have to
                // clean it up.
                Util.close(socket);
                throw ioEx;
            }
            socket.configureBlocking(false);
            // Registered with no interest; process sets read or write interest for each transfer.
            selectionKey = socket.register(selector, 0);
        }

        SocketAddress getRemoteAddress() throws IOException {
            return socket.getRemoteAddress();
        }

        void process(ByteBuffer buf,
                     boolean read,
                     Optional<Long> timeoutMillis) throws IOException {
            // The deadline is fixed once for the whole buffer, not per chunk: a 5000 ms timeout
            // stops the transfer 5 s after the call begins.
            final Optional<Instant> optionalStopTime =
                timeoutMillis.map(Instant.now()::plusMillis);
            selectionKey.interestOps(read ? SelectionKey.OP_READ : SelectionKey.OP_WRITE);
            while (buf.hasRemaining()) {
                if (optionalStopTime.isPresent()) {
                    final Instant stopTime = optionalStopTime.get();
                    // Checked before each wait, so a transfer that keeps making slow progress
                    // still fails once the deadline has passed.
                    if (stopTime.isBefore(Instant.now())) throw new IOException(format(
                        "%s timeout",
                        read ? "read" : "write"));
                    // The time left until the deadline is passed as the select timeout.
                    selector.select(Duration.between(Instant.now(), stopTime).toMillis());
                } else {
                    selector.select();
                }
                if (read) {
                    // A select that returns without the key being ready is treated as a timeout.
                    if (!selectionKey.isReadable()) throw new IOException("read timeout");
                    // A message ends where the peer shuts down its output.
                    final int r = socket.read(buf);
                    // Returning on end of stream leaves the buffer partly filled; read() uses the
                    // position as the message length.
                    if (r < 0) return;
                } else {
                    if (!selectionKey.isWritable()) throw new IOException("write timeout");
                    // A partial write leaves the rest in the buffer, and the loop waits for the
                    // channel to be writable again.
                    socket.write(buf);
                }
            }
        }

        Map<String, String> read(long timeout) throws IOException {
            final byte[] data = new byte[MAX_MESSAGE_SIZE];
            final ByteBuffer buf = ByteBuffer.wrap(data);
            buf.clear();
            process(buf, true, Optional.of(timeout));
            // flip sets the limit to the number of bytes received.
            buf.flip();
            // A message that fills all 2048 bytes is rejected because it may have been cut off:
            // 2047 bytes are accepted, 2048 or more are not.
            if (buf.limit() == buf.capacity()) throw new IOException("input overrun");
            final Properties payload = new Properties();
            payload.load(new ByteArrayInputStream(data, 0, buf.limit()));
            return propertiesToStringMap(payload);
        }

        void write(Map<String, String> payload) throws IOException {
            final ByteArrayOutputStream baos =
                new ByteArrayOutputStream(MAX_MESSAGE_SIZE);
            // store writes a "#payload" comment and a timestamp comment before the entries, and
            // escapes characters outside Latin-1; all of these count toward the peer's size limit.
            stringMapToProperties(payload).store(baos, "payload");
            final ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
            // Writes are limited by READ_TIMEOUT_MILLIS on both client and server.
            process(buf, false, Optional.of((long) READ_TIMEOUT_MILLIS));
            // Shutting down the output makes the peer's read see end of stream, which ends the
            // message.
            socket.shutdownOutput();
        }

        @Override
        public void close() {
            // The private selector is closed before the socket.
            Util.close(selector);
            Util.close(socket);
        }
    }
}
