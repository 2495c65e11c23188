package se.cyvonor.carlotta.rigby.webstart.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import se.cyvonor.carlotta.rigby.webstart.Main;
import se.cyvonor.carlotta.rigby.webstart.Request;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchEvent;
import se.cyvonor.carlotta.rigby.webstart.ui.LogPanel;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;
import se.cyvonor.carlotta.rigby.webstart.ui.TargetSelectorPanel;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;

/**
 * The launcher as a user has it, set up once per test JVM: the stand-ins of stubs/ (the runtime
 * in $ProgramFiles, publishing servers over HTTP and HTTPS serving a copy of stubs/apps with more
 * clients beside the demo), then a first launcher process started with the demo's URI (job 2),
 * then the launcher in this JVM, started without arguments (an argument would make it exit after
 * the first launch). Helpers drive its window on the FX thread and answer its dialogs.
 */
abstract class LauncherJobs {
    static final Duration TIMEOUT = Duration.ofSeconds(60);
    static final Path MODULE = Path.of("").toAbsolutePath();
    static final Path REPO = MODULE.getParent();
    static final Path HOME = Path.of(System.getProperty("user.home"));
    static final Path CACHE = HOME.resolve(".cache/se.cyvonor.carlotta.rigby.webstart");
    static final Path WORK = MODULE.resolve("target/test-jobs");
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /** Copies of the demo client under other names. */
    static final List<String> APPS = List.of("calc", "chess", "mail", "maps", "notes", "paint", "vault");

    static int httpPort, httpsPort, badSignaturePort, deadPort;
    static final List<Process> servers = new ArrayList<>();
    static final Map<URI, AtomicInteger> confirmed = new ConcurrentHashMap<>();
    /** What the first launcher (job 2) left: its exit code, output and log, and the cache. */
    static Run firstLauncher;
    static List<String> cacheAfterFirstLauncher;
    static String clientPropertiesAfterFirstLauncher;
    /** The names in the main window's list when it first showed (job 1). */
    static List<String> listedAtStart;
    private static LogPanel logPanel;
    private static Throwable startFailure;
    private static boolean started;

    record Run(int exit, String output) {
    }

    @BeforeAll
    static synchronized void startLauncher() throws Throwable {
        if (!started) {
            started = true;
            try {
                setUp();
            } catch (Throwable t) {
                startFailure = t;
            }
        }
        if (startFailure != null) {
            throw startFailure;
        }
    }

    /** Leaves no dialog open and no client running for the next test. */
    @AfterEach
    void tidy() {
        fx(() -> {
            openDialogs().forEach(pane -> press(pane, pane.getButtonTypes().stream()
                    .filter(t -> t.getButtonData() == ButtonData.NO || t.getButtonData() == ButtonData.LEFT)
                    .findFirst().orElse(pane.getButtonTypes().get(0)).getButtonData()));
            return null;
        });
        stopClients();
    }

    private static void setUp() throws Exception {
        Files.createDirectories(HOME);
        run(REPO, "chmod", "-R", "u+w", HOME.toString());
        delete(HOME);
        delete(WORK);
        // The launcher's cache root may exist in this JVM already; the Desktop takes its bookmarks.
        Files.createDirectories(CACHE);
        Files.createDirectories(HOME.resolve("Desktop"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopClients();
            servers.forEach(Process::destroy);
            run(REPO, "chmod", "-R", "u+w", HOME.toString());
        }));
        Path demoJar = REPO.resolve("stubs/apps/core-1.0/demo-client.jar");
        Path demoSource = REPO.resolve("stubs/demo-client/src/se/cyvonor/carlotta/demo/DemoClient.java");
        if (!Files.exists(demoJar) || Files.getLastModifiedTime(demoJar).compareTo(Files.getLastModifiedTime(demoSource)) < 0) {
            run(REPO, "sh", "stubs/build-demo.sh");
        }
        run(REPO, "sh", "stubs/setup-runtime.sh", Objects.requireNonNull(System.getenv("ProgramFiles"), "ProgramFiles"));

        Path apps = Files.createDirectories(WORK).resolve("apps");
        try (Stream<Path> files = Files.walk(REPO.resolve("stubs/apps"))) {
            for (Path from : files.collect(Collectors.toList())) {
                Files.copy(from, apps.resolve(REPO.resolve("stubs/apps").relativize(from).toString()));
            }
        }
        String demo = Files.readString(apps.resolve("demo/carlotta-application.xml"));
        for (String app : APPS) {
            Files.createDirectories(apps.resolve(app));
            Files.writeString(apps.resolve(app + "/carlotta-application.xml"), demo);
            Files.copy(apps.resolve("demo/icon.png"), apps.resolve(app + "/icon.png"));
        }
        Files.createDirectories(apps.resolve("noruntime"));
        Files.writeString(apps.resolve("noruntime/carlotta-application.xml"), demo.replace("\"Carlotta/", "\"Carlotta2/"));
        Files.createDirectories(apps.resolve("broken"));
        Files.writeString(apps.resolve("broken/carlotta-application.xml"), "no descriptor");
        Files.createDirectories(WORK.resolve("keys"));
        Path key = Files.copy(REPO.resolve("stubs/keys/carlotta_client.key"), WORK.resolve("keys/carlotta_client.key"));

        httpPort = serve(apps.toString());
        httpsPort = serve(apps.toString(), "--https", "--key", key.toString());
        // Serves any descriptor with a signature that the launcher's key does not verify.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            byte[] body = "<carlotta-application/>".getBytes();
            exchange.getResponseHeaders().set("x-se.cyvonor.carlotta.rigby.cws.signature",
                    Base64.getEncoder().encodeToString(new byte[256]));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        badSignaturePort = bad.getAddress().getPort();
        deadPort = freePort();

        // Job 2: a first launcher, started with the demo's URI, installs and starts it and exits.
        firstLauncher = runLauncher(uri("demo").toString());
        try (Stream<Path> files = Files.walk(CACHE)) {
            cacheAfterFirstLauncher = files.map(p -> CACHE.relativize(p).toString().replace('\\', '/'))
                    .collect(Collectors.toList());
        }
        clientPropertiesAfterFirstLauncher = cacheAfterFirstLauncher.stream().filter(p -> p.endsWith("/client.properties"))
                .findFirst().map(p -> read(CACHE.resolve(p))).orElse("");
        // Its client is quit, as its user would, before the launcher under test starts.
        cacheAfterFirstLauncher.stream().map(Pattern.compile("info-(\\d+)\\.xml$")::matcher).filter(Matcher::find)
                .map(m -> Long.valueOf(m.group(1))).map(ProcessHandle::of).forEach(p -> p.ifPresent(LauncherJobs::stop));

        LaunchEvent.gHub.addObserver(event -> event.confirmedEvent().ifPresent(
                c -> confirmed.computeIfAbsent(event.getApp().getId(), k -> new AtomicInteger()).incrementAndGet()));
        List<Exception> failed = new ArrayList<>();
        Thread launcher = new Thread(() -> {
            try {
                Main.main();
            } catch (Exception ex) {
                failed.add(ex);
            }
        }, "launcher under test");
        launcher.setDaemon(true);
        launcher.start();
        await("the main window", () -> {
            try {
                return panel() != null;
            } catch (IllegalStateException toolkitNotYetStarted) {
                return !failed.isEmpty();
            }
        });
        if (!failed.isEmpty()) {
            throw failed.get(0);
        }
        listedAtStart = fx(() -> names());
    }

    // ---- processes

    static void run(Path dir, String... command) {
        try {
            Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + output);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts a publishing server on a free port and returns the port (tried again if taken meanwhile). */
    static int serve(String... args) throws Exception {
        for (int attempt = 1; ; attempt++) {
            int port = freePort();
            List<String> command = new ArrayList<>(List.of(JAVA, "stubs/PublishingServer.java", String.valueOf(port)));
            command.addAll(List.of(args));
            Path out = Files.createTempFile(WORK, "server", ".out");
            Process server = new ProcessBuilder(command).directory(REPO.toFile()).redirectErrorStream(true)
                    .redirectOutput(out.toFile()).start();
            servers.add(server);
            String output = await("a publishing server", () -> read(out).contains("serving ") || !server.isAlive() ? read(out) : null);
            if (server.isAlive()) {
                return port;
            }
            if (attempt == 3) {
                fail("the publishing server ended: " + output);
            }
        }
    }

    /** A launcher process with this JVM's class path, home and environment. */
    static Run runLauncher(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.home=" + HOME, "-Djdk.gtk.version=3",
                "-cp", System.getProperty("java.class.path"), "se.cyvonor.carlotta.rigby.webstart.StartaCarlotta"));
        command.addAll(List.of(args));
        Path out = Files.createTempFile(WORK, "launcher", ".out");
        Process p = new ProcessBuilder(command).directory(MODULE.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        if (!p.waitFor(TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String output = read(out);
        // It prints where its log goes, then logs there and into its log window only.
        Matcher m = Pattern.compile("creating log file: (\\S+)").matcher(output);
        if (m.find()) {
            Path log = Path.of(m.group(1));
            output += read(log);
            Files.deleteIfExists(log);
        }
        return new Run(p.isAlive() ? -1 : p.exitValue(), output);
    }

    /** The clients that the launcher under test started (through the runtime) and that still run. */
    static List<ProcessHandle> clients() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive)
                .filter(p -> p.info().commandLine().orElse("").contains("carlotta-runtime")).collect(Collectors.toList());
    }

    static void stopClients() {
        clients().forEach(LauncherJobs::stop);
    }

    static void stop(ProcessHandle p) {
        p.destroy();
        try {
            p.onExit().get(20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            p.destroyForcibly();
        }
    }

    // ---- files

    static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception ex) {
            return "";
        }
    }

    static void delete(Path dir) throws Exception {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }

    static Path startDocument(String name, URI source, String disposition) throws Exception {
        Path doc = WORK.resolve("docs").resolve(name);
        Files.createDirectories(doc.getParent());
        return Files.writeString(doc, String.format("<carlotta-start%s><source>%s</source></carlotta-start>",
                disposition == null ? "" : " disposition=\"" + disposition + "\"", source));
    }

    // ---- clients and requests

    static URI uri(String app) {
        return URI.create("http://127.0.0.1:" + httpPort + "/" + app);
    }

    /** The name the launcher shows for a client, e.g. "demo@127.0.0.1". */
    static String name(String app) {
        return app + "@127.0.0.1";
    }

    static int confirmations(URI app) {
        return confirmed.getOrDefault(app, new AtomicInteger()).get();
    }

    static void awaitConfirmations(URI app, int count) {
        await(count + " confirmed launches of " + app, () -> confirmations(app) >= count);
    }

    /** Starts the client through the request queue, as the window's actions do. */
    static void launch(String app) {
        int before = confirmations(uri(app));
        WebstartApplication.requestQueue.add(Request.launch(uri(app)));
        awaitConfirmations(uri(app), before + 1);
    }

    static void install(String app) {
        WebstartApplication.requestQueue.add(Request.install(uri(app)));
        await(app + " listed", () -> fx(() -> names()).contains(name(app)));
    }

    // ---- the FX thread and the windows

    /** Runs on the FX thread and waits for the result: for queries and actions that open no dialog. */
    static <T> T fx(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof RuntimeException rEx) {
                throw rEx;
            }
            throw new IllegalStateException(ex.getCause());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Runs on the FX thread without waiting: for actions that may show a dialog and wait for it. */
    static void act(Runnable action) {
        Platform.runLater(action);
    }

    static <T> T await(String what, Supplier<T> probe) {
        long end = System.nanoTime() + TIMEOUT.toNanos();
        while (true) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what + "; dialogs open: "
                        + fx(() -> openDialogs().stream().map(LauncherJobs::text).collect(Collectors.toList())));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The root of a showing window; on the FX thread. */
    static <T extends Parent> T window(Class<T> rootType) {
        return Window.getWindows().stream().map(Window::getScene).filter(Objects::nonNull).map(Scene::getRoot)
                .filter(rootType::isInstance).map(rootType::cast).findFirst().orElse(null);
    }

    /** The main window's content; on the FX thread. */
    @SuppressWarnings("unchecked")
    static TargetSelectorPanel<Target> mainWindow() {
        return window(TargetSelectorPanel.class);
    }

    static TargetSelectorPanel<Target> panel() {
        return fx(LauncherJobs::mainWindow);
    }

    /** The names in the main window's list, as filtered; on the FX thread. */
    static List<String> names() {
        return mainWindow().targetListView.getItems().stream().map(Target::getName).collect(Collectors.toList());
    }

    /** Back to the list from the progress or about page, by the main button, as a user would. */
    static void backToList() {
        await("the list", () -> fx(() -> {
            TargetSelectorPanel<Target> p = mainWindow();
            if (!p.targetListBox.isVisible() && !p.theButton.isDisabled()) {
                p.theButton.fire();
            }
            return p.targetListBox.isVisible();
        }));
    }

    /** Selects the client in the list and returns its cell, once laid out. */
    @SuppressWarnings("unchecked")
    static ListCell<Target> select(String app) {
        backToList();
        return await(app + " in the list", () -> fx(() -> {
            var list = mainWindow().targetListView;
            list.getItems().stream().filter(t -> t.getSource().equals(uri(app))).findFirst().ifPresent(t -> {
                list.getSelectionModel().clearSelection();
                list.getSelectionModel().select(t);
            });
            list.layout();
            return list.lookupAll(".list-cell").stream().map(n -> (ListCell<Target>) n)
                    .filter(c -> c.getItem() != null && c.getItem().getSource().equals(uri(app)))
                    .findFirst().orElse(null);
        }));
    }

    static List<DialogPane> openDialogs() {
        return Window.getWindows().stream().map(Window::getScene).filter(Objects::nonNull).map(Scene::getRoot)
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).collect(Collectors.toList());
    }

    static DialogPane dialog() {
        return await("a dialog", () -> fx(() -> openDialogs().stream().findFirst().orElse(null)));
    }

    /** The dialog's title and every text it shows. */
    static String dialogText(DialogPane pane) {
        return fx(() -> ((Stage) pane.getScene().getWindow()).getTitle() + "\n" + text(pane));
    }

    /** The texts a node shows; on the FX thread. */
    static String text(Node node) {
        if (node instanceof Labeled l) {
            return l.getText() + (l.getGraphic() == null ? "" : text(l.getGraphic()));
        }
        if (node instanceof TextInputControl t) {
            return t.getText();
        }
        if (node instanceof Text t) {
            return t.getText();
        }
        if (node instanceof Parent p) {
            return p.getChildrenUnmodifiable().stream().map(LauncherJobs::text)
                    .collect(Collectors.joining(p instanceof TextFlow ? "" : "\n"));
        }
        return "";
    }

    static void press(DialogPane pane, ButtonData data) {
        ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().orElseThrow();
        act(((Button) pane.lookupButton(type))::fire);
    }

    /** The log window's text; the window is opened once through the tools menu to find it. */
    static String log() {
        return fx(() -> {
            if (logPanel == null) {
                mainWindow().showLogItem.fire();
                logPanel = window(LogPanel.class);
                logPanel.getScene().getWindow().hide();
            }
            return logPanel.textArea.getText();
        });
    }

    static void awaitLog(String line) {
        await("the log to show " + line, () -> log().contains(line));
    }
}
