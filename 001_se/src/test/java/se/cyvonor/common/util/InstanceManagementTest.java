package se.cyvonor.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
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
        server = new InstanceManagement().register("launch", request -> Map.of("ok", "launching " + request.get("arg")));
        port = server.inetListener();
        Thread thread = new Thread(server, "instance-management-test");
        thread.setDaemon(true);
        thread.start();
    }

    @AfterAll
    static void close() {
        server.close();
    }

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

    @Test
    void unreachablePeerGivesAnExceptionReply() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(InstanceManagement.send(closedPort, 1000, Map.of("cmd", "ping")).containsKey("exception"));
    }
}
