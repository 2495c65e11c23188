// Stand-in for a client program published over a Carlotta server (not part of this project).
// The Carlotta runtime starts it; it reports its startup to the launcher, answers the launcher's
// commands and exits 0 after a configured number of seconds.
package se.cyvonor.carlotta.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the launcher in InstanceManagement's wire format: one java.util.Properties text each
 * way over a loopback socket, at most 2048 bytes, each side shutting its output after writing.
 */
public final class DemoClient {

    /** Under "se", so the Carlotta runtime prints the records as XML for the launcher. */
    private static final Logger logger = Logger.getLogger(DemoClient.class.getName());

    static final String LAUNCHER_PORT_PROPERTY = "se.cyvonor.common.util.InstanceManagement.port";
    static final String APP_KEY_PROPERTY = "se.cyvonor.carlotta.rigby.launcher.appKey";
    static final String SECONDS_PROPERTY = "se.cyvonor.carlotta.demo.seconds";
    static final int DEFAULT_SECONDS = 60;
    static final int MAX_MESSAGE_SIZE = 2048;
    static final int TIMEOUT_MILLIS = 5000;

    private DemoClient() {
    }

    public static void main(String[] args) throws IOException {
        int seconds = Integer.getInteger(SECONDS_PROPERTY, DEFAULT_SECONDS);
        String launcherPort = System.getProperty(LAUNCHER_PORT_PROPERTY);
        String appKey = System.getProperty(APP_KEY_PROPERTY);
        logger.info(String.format("demo client started: pid=%d, launcher port=%s, appKey=%s, staying up %d s",
                ProcessHandle.current().pid(), launcherPort, appKey, seconds));

        ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> listen(serverSocket), "demo-client-commands");
        listener.setDaemon(true);
        listener.start();
        logger.info(String.format("listening for launcher commands on port %d", serverSocket.getLocalPort()));

        reportStartup(launcherPort, appKey, serverSocket.getLocalPort());

        // A non-daemon thread keeps the JVM up after main returns to the runtime.
        Thread lifetime = new Thread(() -> {
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException ignored) {
                // exit early
            }
            logger.info(String.format("demo client exiting after %d s", seconds));
            System.exit(0);
        }, "demo-client-lifetime");
        lifetime.start();
    }

    /** Sends cmd=startup with pid, port and appKey to the launcher and logs its reply. */
    static void reportStartup(String launcherPort, String appKey, int ownPort) {
        if (launcherPort == null) {
            logger.warning(String.format("no %s, startup not reported", LAUNCHER_PORT_PROPERTY));
            return;
        }
        if (appKey == null) {
            logger.warning(String.format("no %s, the launcher will refuse the startup report", APP_KEY_PROPERTY));
        }
        Map<String, String> request = new LinkedHashMap<>();
        request.put("cmd", "startup");
        request.put("pid", String.valueOf(ProcessHandle.current().pid()));
        request.put("port", String.valueOf(ownPort));
        if (appKey != null) {
            request.put("appKey", appKey);
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(launcherPort)),
                    TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            logger.info(String.format("reporting startup to launcher port %s: %s", launcherPort, request));
            write(socket, request);
            Map<String, String> response = read(socket);
            if (response.containsKey("ok")) {
                logger.info(String.format("launcher accepted startup: %s", response));
            } else {
                logger.warning(String.format("launcher did not accept startup: %s", response));
            }
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.WARNING, String.format("could not report startup to launcher port %s", launcherPort), ex);
        }
    }

    static void listen(ServerSocket serverSocket) {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(TIMEOUT_MILLIS);
                Map<String, String> request = read(socket);
                Map<String, String> response = handle(request);
                logger.info(String.format("command %s answered %s", request, response));
                write(socket, response);
            } catch (IOException | RuntimeException ex) {
                logger.log(Level.WARNING, "could not handle a launcher command", ex);
            }
        }
    }

    static Map<String, String> handle(Map<String, String> request) {
        String cmd = request.get("cmd");
        Map<String, String> response = new LinkedHashMap<>();
        if (cmd == null) {
            response.put("error", "no-cmd");
            return response;
        }
        switch (cmd) {
            case "ping" -> response.put("ok", "pong");
            case "request-foreground" -> {
                logger.info("asked to come to the foreground (this demo has no window)");
                response.put("ok", "foreground");
            }
            case "open-document" -> {
                logger.info(String.format("asked to open document: %s", request.get("arg")));
                response.put("ok", "opened");
            }
            default -> response.put("error", "no-handler");
        }
        return response;
    }

    /** Reads one message: everything up to the peer's end of output. */
    static Map<String, String> read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[MAX_MESSAGE_SIZE];
        int r;
        while ((r = in.read(chunk)) != -1) {
            buf.write(chunk, 0, r);
            if (buf.size() >= MAX_MESSAGE_SIZE) {
                throw new IOException("input overrun");
            }
        }
        Properties properties = new Properties();
        properties.load(new StringReader(buf.toString(StandardCharsets.ISO_8859_1)));
        Map<String, String> result = new LinkedHashMap<>();
        properties.stringPropertyNames().forEach(name -> result.put(name, properties.getProperty(name)));
        return result;
    }

    /**
     * Writes one message in a single write, as the launcher reads only the first chunk it gets,
     * then ends the output.
     */
    static void write(Socket socket, Map<String, String> message) throws IOException {
        Properties properties = new Properties();
        properties.putAll(message);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        properties.store(buf, "payload");
        socket.getOutputStream().write(buf.toByteArray());
        socket.getOutputStream().flush();
        socket.shutdownOutput();
    }
}
