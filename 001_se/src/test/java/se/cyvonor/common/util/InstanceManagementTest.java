/*
 * Runs one InstanceManagement listener on loopback for the whole class and checks its replies
 * through the static send call and through a raw socket. listen registers a handler that echoes
 * the arg value and one that throws, and only then binds the port with inetListener. The listener
 * then serves on a daemon thread until close stops it. Requests and replies are string maps,
 * including replies for a missing command, an unknown command, a failing handler, a malformed
 * request and an unreachable peer.
 */
package se.cyvonor.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The request/response calls between processes (jobs 12-15) over a real loopback socket.
 */
class InstanceManagementTest {

    private static InstanceManagement server;
    private static int port;

    @BeforeAll
    static void listen() throws Exception {
        server = new InstanceManagement().register("launch", request -> Map.of("ok", "launching " + request.get("arg")))
                .register("fail", request -> { throw new IllegalStateException("handler failed"); });
        // The port must be known before the thread starts so tests can connect; the listener
        // itself is the thread's Runnable.
        port = server.inetListener();
        Thread thread = new Thread(server, "instance-management-test");
        // As a daemon, the serving thread cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterAll
    static void close() {
        server.close();
    }

    /**
     * Without a cmd key the reply is error no-cmd, and an unregistered cmd gives no-handler. The
     * third case checks that a URL with a blank, = and a non-ASCII character survives the round
     * trip unchanged.
     */
    static Stream<Arguments> requests() {
        return Stream.of(
                Arguments.of(Map.of("arg", "x"), Map.of("error", "no-cmd")),
                Arguments.of(Map.of("cmd", "unknown"), Map.of("error", "no-handler")),
                Arguments.of(Map.of("cmd", "launch", "arg", "http://host/app x=é"), Map.of("ok", "launching http://host/app x=é")));
    }

    @ParameterizedTest
    @MethodSource("requests")
    void answersEachRequest(Map<String, String> request, Map<String, String> response) throws Exception {
        assertEquals(response, InstanceManagement.send(port, 5000, request));
    }

    /** Sends the chunks, with a pause between them, then ends the output and reads the reply. */
    static String sendRaw(String... chunks) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Without the read timeout, a listener that never answers would hang the test.
            socket.setSoTimeout(5000);
            for (String chunk : chunks) {
                // ISO_8859_1 maps each char to one byte, so the bytes arrive exactly as written.
                socket.getOutputStream().write(chunk.getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
                Thread.sleep(200);
            }
            // Half-closing the output ends the request but keeps the input open; readAllBytes then
            // reads until the listener closes the connection.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void aRequestInSeveralChunksIsReadWhole() throws Exception {
        // The split falls inside the command name, so the listener must keep reading until the
        // request is complete.
        String reply = sendRaw("cmd=lau", "nch\narg=x\n");
        assertTrue(reply.contains("ok=launching x"), reply);
    }

    @Test
    void failingRequestsLeaveTheListenerAnswering() throws Exception {
        // A handler that throws yields an empty reply map.
        assertEquals(Map.of(), InstanceManagement.send(port, 5000, Map.of("cmd", "fail")));
        assertEquals("", sendRaw("cmd=launch\narg=\\uZZZZ\n"));
        assertEquals(Map.of("ok", "launching x"), InstanceManagement.send(port, 5000, Map.of("cmd", "launch", "arg", "x")));
    }

    @Test
    void unreachablePeerGivesAnExceptionReply() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port that very likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // send reports the connection failure under the exception key instead of throwing.
        assertTrue(InstanceManagement.send(closedPort, 1000, Map.of("cmd", "ping")).containsKey("exception"));
    }
}
