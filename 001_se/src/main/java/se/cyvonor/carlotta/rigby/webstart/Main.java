/*
 * Serves as the launcher's entry point and its shared error reporting. main redirects stdout and
 * stderr into the logEvents queue and sets up java.util.logging with console and temp-file
 * handlers. It then hooks desktop open-file and open-URI events and parses the arguments. Next it
 * tries to hand documents, then launch requests, to an already running launcher found through the
 * instance file. If none accepts them, it starts the JavaFX application. The static logger, oneOff
 * flag and logEvents queue are shared across these steps. reportException turns known exception
 * types into alerts shown on the FX thread.
 */
package se.cyvonor.carlotta.rigby.webstart;

import com.evrania.fxalert.AlertBuilder;
import com.evrania.fxalert.FXAlert;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchEvent;
import se.cyvonor.carlotta.rigby.webstart.exceptions.InvalidSignatureException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.MissingRuntimeException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.ResourceNotFoundException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.ServerNotAvailableException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.UntrustedHostException;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;
import se.cyvonor.carlotta.rigby.webstart.repos.RootRepository;
import se.cyvonor.carlotta.rigby.webstart.ui.FlowBuilder;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;
import se.cyvonor.common.util.CertificateHelper;

public class Main {
    /**
     * An open-file event within this many milliseconds of launchTime marks the process as one-off.
     * For example, an event at 1200 ms sets oneOff, while one at 2000 ms is queued as an ordinary
     * request.
     */
    private static final long LAUNCH_BY_DOC_THRESHOLD_MILLIS = 1500;

    /**
     * Name of the repository item that detectRunningInstance creates, reads or deletes to find a
     * launcher that is already running.
     */
    public static final String INSTANCE_FILE = "launcher-instance.xml";

    /**
     * Captured when the class is initialized, so the open-file handler measures its delay from
     * class load, not from the start of main.
     */
    public static final long launchTime = System.currentTimeMillis();

    /**
     * Assigned once in main by setupLogging; reportMessage, reportException, detectRunningInstance
     * and deliverDocument read it and rely on that step having run first.
     */
    private static Logger logger;
    /**
     * When true, the LaunchEvent observer registered in main exits the process after the first
     * confirmed launch. It is set by an early open-file event or by arguments that no running
     * instance accepted.
     */
    private static final AtomicBoolean oneOff = new AtomicBoolean(false);

    /**
     * Receives captured stdout and stderr chunks, the log file path, and an empty event whenever a
     * record above WARNING is formatted.
     */
    public static final BlockingQueue<LogEvent> logEvents = new LinkedBlockingQueue<>();

    public static final WebstartStrings strings = new WebstartStrings();

    /**
     * Any Throwable from r is caught on the FX thread and routed to reportException, so a failing
     * task shows an alert instead of escaping. Platform.runLater throws IllegalStateException
     * before the toolkit is started, which parseLaunchArguments relies on.
     */
    public static void invokeLater(Runnable r) {
        javafx.application.Platform.runLater(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                reportException(t);
            }
        });
    }

    /**
     * The message is logged on the caller's thread right away. The alert is built, centred and
     * shown on the FX thread, where showAndWait blocks that thread until it is closed. The title
     * fills the header and the two other text slots are empty.
     */
    private static void reportMessage(BiConsumer<Logger, String> logFn, String title, FlowBuilder msg, Supplier<AlertBuilder> alertSupplier) {
        logFn.accept(logger, String.format("report message: %s (%s)", msg, title));
        invokeLater(() -> {
            var content = msg.build();
            content.setTextAlignment(TextAlignment.CENTER);
            alertSupplier.get()
                    .withText(title, "", "")
                    .withContent(content)
                    .showAndWait();
        });
    }
    /**
     * The checks run in a fixed order, and the first matching type builds its message, shows its
     * alert and returns. Any other Throwable gets a generic start-problem alert with the exception
     * details.
     */
    public static void reportException(Throwable t) {
        if (t instanceof ServerNotAvailableException snaEx) {
            // Falls back to "n/a" when there is no cause or the cause has no message, because each
            // map step yields empty on null.
            var underlyingCause = Optional.of(snaEx).map(Throwable::getCause).map(Throwable::getMessage).orElse("n/a");
            var uri = snaEx.getTarget();
            var msg = new FlowBuilder()
                    .substitute(strings.reportConnectionProblemFmt.get(), fb -> fb.bold(CertificateHelper.composeHostName(uri)))
                    .br().br()
                    .italic(String.format("(%s)", underlyingCause))
                    .text(".")
                    .br().br(). italic(String.format("[%s]", uri));
            reportMessage(
                    Logger::warn,
                    strings.reportConnectionProblemHeader.get(), msg,
                    WebstartApplication::errorAlert
            );
            return;
        }
        // Logged at info rather than warn, unlike the unreachable-server and missing-resource
        // cases.
        if (t instanceof UntrustedHostException uhEx) {
            var msg = new FlowBuilder()
                    .substitute(strings.reportSecureConnectionProblemFmt.get(), fb -> fb.bold(uhEx.getTarget()))
                    .br().br()
                    .text(strings.certificateNotTrusted);
            reportMessage(
                    Logger::info,
                    strings.reportConnectionProblemHeader.get(), msg,
                    WebstartApplication::errorAlert
            );
            return;
        }
        if (t instanceof ResourceNotFoundException rnfEx) {
            var uri = rnfEx.getTarget();
            var msg = new FlowBuilder()
                    .substitute(strings.reportResourceProblemFmt.get(), fb -> fb.bold(uri.toString()))
                    .br().br()
                    .italic(String.format("[Http-status: %d]", rnfEx.getStatus()));
            reportMessage(
                    Logger::warn,
                    strings.reportConnectionProblemHeader.get(), msg,
                    WebstartApplication::errorAlert
            );
            return;
        }
        if (t instanceof InvalidSignatureException) {
            var msg = new FlowBuilder()
                    .substitute(strings.reportResourceVerificationProblemFmt.get(),
                            fb -> fb.bold(t.getMessage()))
                    .br().br();
            reportMessage(
                    Logger::info,
                    strings.reportResourceVerificationProblemHeader.get(), msg,
                    WebstartApplication::errorAlert
            );
            return;
        }
        if (t instanceof MissingRuntimeException) {
            var msg = new FlowBuilder()
                    .substitute(strings.reportInstallationProblemFmt.get(),
                            fb -> fb.bold(t.getMessage()))
                    .br().br();
            reportMessage(
                    Logger::info,
                    strings.reportInstallationProblemHeader.get(), msg,
                    WebstartApplication::errorAlert
            );
            return;
        }
        // The unexpected case is logged twice: here with its stack trace at warn, then as the
        // report message at error inside reportMessage.
        logger.warn("unexpected launch error", t);
        reportMessage(
            Logger::error,
            strings.reportStartProblemHeader.get(), new FlowBuilder()
                .text(strings.exceptionAlertTitle),
            () -> WebstartApplication.exceptionAlert(t)
        );
    }

    /**
     * Each call returns a new formatter, so the console and file handlers do not share one. Format
     * arguments are 1 time, 2 thread name, 3 logger name, 4 level, 5 message and 6 stack trace,
     * printed as "[date time:millis] LEVEL message {logger|thread}" followed by the trace.
     */
    private static SimpleFormatter formatter() {
        return new SimpleFormatter() {
            private final static String format = "[%1$tF %1$tT:%1$tL] %4$s %5$s {%3$s|%2$s} %6$s%n";
            // FINE and FINER print as DEBUG and FINEST as TRACE. Every other level keeps its own
            // name, such as INFO, WARNING or SEVERE.
            private final Map<Level, String> nameMap = Map.of(
                Level.FINE, "DEBUG",
                Level.FINER, "DEBUG",
                Level.FINEST, "TRACE"
            );

            // Looks the record's thread id up among live threads. limit(threadCount) skips the
            // unfilled null slots left by enumerate, and "<n/a>" is returned when the thread has
            // ended or was not captured.
            private String threadName(long id) {
                var threads = new Thread[Thread.activeCount()];
                var threadCount = Thread.enumerate(threads);
                return Stream.of(threads).limit(threadCount).filter(t -> id == t.getId())
                        .findFirst().map(Thread::getName).orElse("<n/a>");
            }

            private void showLogWindow() {
                Main.logEvents.add(new LogEvent()
                );
            }

            @Override
            public String format(LogRecord lr) {
                String throwable = "";
                // Only levels above WARNING, such as SEVERE, queue the empty event. WARNING itself
                // does not.
                if (lr.getLevel().intValue() > Level.WARNING.intValue()) {
                    showLogWindow();
                }
                // The trace starts on a new line, so the stack is printed below the message line.
                if (lr.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    try (PrintWriter pw = new PrintWriter(sw)) {
                        pw.println();
                        lr.getThrown().printStackTrace(pw);
                    }
                    throwable = sw.toString();
                }
                return String.format(
                        format,
                        new Date(lr.getMillis()),
                        threadName(lr.getLongThreadID()),
                        lr.getLoggerName(),
                        Optional.of(lr.getLevel()).map(level -> nameMap.getOrDefault(level, level.getName())).orElse("n/a"),
                        lr.getMessage(),
                        throwable
                );
            }
        };
    }

    /**
     * Configures the "se" logger, which is the parent of all se.* loggers. Existing handlers are
     * removed so a repeat call does not add duplicates, and parent handlers are turned off so
     * records are not printed a second time by the root logger. ConsoleHandler takes System.err
     * when it is built, and main calls this after redirecting stderr, so console output lands in
     * logEvents.
     */
    private static Logger setupLogging(Path logFile) {
        var rootLogger = java.util.logging.Logger.getLogger("se");
        Stream.of(rootLogger.getHandlers()).forEach(rootLogger::removeHandler);
        rootLogger.setUseParentHandlers(false);
        var consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(Level.ALL);
        consoleHandler.setFormatter(formatter());
        rootLogger.addHandler(consoleHandler);
        try {
            // If the file handler cannot be opened, the failure is only logged and logging
            // continues to the console alone.
            var fileHandler = new FileHandler(logFile.toAbsolutePath().toString());
            fileHandler.setFormatter(formatter());
            fileHandler.setLevel(Level.ALL);
            rootLogger.addHandler(fileHandler);
        } catch (IOException | SecurityException ex) {
            rootLogger.log(Level.WARNING, "could not setup file handler", ex);
        }
        rootLogger.setLevel(Level.ALL);
        rootLogger.info("j.u.l. logging initialized");
        // Returns the SLF4J logger for Main, backed by the j.u.l. configuration set up above.
        return getLogger();
    }

    /**
     * The launcher icon for the Swing windows.
     */
    public static Optional<java.awt.Image> getIconImage() {
        // Empty when the icon resource is not on the class path.
        return Optional.ofNullable(Main.class.getResource("icon_128x128.png")).map(Toolkit.getDefaultToolkit()::getImage);
    }

    public static Logger getLogger() {
        // lookupClass is always Main, so every caller gets the logger named after Main.
        return LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    }

    /**
     * Makes up to five attempts. It returns null when it creates the instance file itself or
     * cannot check it, and returns the instance once a readable, valid entry answers a ping. An
     * unreadable or invalid file is deleted so a later attempt can recreate it. A valid instance
     * that misses the ping keeps its file and is read again.
     */
    private static Instance detectRunningInstance(RepositoryItem instanceFile) {
        for (var i = 0; i < 5; ++i) {
            Instance candidateInstance;
            try {
                if (instanceFile.createFileIfMissing()) {
                    logger.info(String.format("successfully created '%s', no running launcher detected", instanceFile));
                    return null;
                }
                logger.info(String.format("'%s' present, launcher may be running", instanceFile));
                // Cleared so the variable is definitely assigned when fromURI throws below.
                candidateInstance = null;
            } catch (LaunchException lEx) {
                logger.warn(String.format("could not verify existence of '%s'", instanceFile), lEx);
                return null;
            }
            try {
                candidateInstance = Instance.fromURI(instanceFile.toUri());
            } catch (Exception ex) {
                logger.warn(String.format("could not read info from '%s', retrying...", instanceFile), ex);
            }
            if ((candidateInstance != null) && candidateInstance.isValid()) {
                if (candidateInstance.send(Map.of("cmd", "ping")) != null) {
                    return candidateInstance;
                }
                logger.warn(String.format(
                        "could not send request to instance with pid=%d, port=%d, path=%s, retrying...",
                        candidateInstance.getPid(), candidateInstance.getImcPort(), candidateInstance.getImcPath()));
            } else {
                instanceFile.deleteNoThrow();
            }
            try {
                // Waits 0, 500, 1000, 1500 and 2000 ms after the successive attempts, up to 5 s in
                // total, including after the last one. An interrupt is swallowed, which clears the
                // thread's interrupt flag.
                Thread.sleep(i * 500);
            } catch (InterruptedException e) { }
        }
        logger.info("could not verify presence of running launcher after several retries");
        return null;
    }

    /**
     * Used as a removeIf predicate. It returns true only when the argument parses to a start
     * argument with a disposition, a running instance exists for its source, and that instance
     * gives a non-null reply to open-document.
     */
    private static boolean deliverDocument(String arg) {
        if (arg == null) {
            return false;
        }
        var uri = Util.stringToUri(arg);
        if (uri == null) {
            return false;
        }
        var startArgument = Manager.parseCarlottaStartArgument(uri).filter(start ->
            start.getDisposition() != null
        ).orElse(null);
        if (startArgument == null) {
            return false;
        }
        var instance = RootRepository.gInstance.runningInstance(startArgument.getSource()).orElse(null);
        if (instance == null) {
            return false;
        }
        if (instance.send(Map.of("cmd", "open-document", "arg", arg)) == null) {
            return false;
        }
        logger.info(String.format(
                "sent open-document event to instance with pid=%d, arg: %s",
                instance.getPid(), arg
        ));
        return true;
    }

    public static void main(String... args) throws Exception {
        // Every write becomes a LogEvent, and the sync lock keeps chunks from concurrent threads
        // in call order. Zero-length writes are dropped.
        var outputSink = new OutputStream() {
            private final Object sync = new Object();

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (sync) {
                    if (len > 0) {
                        logEvents.add(new LogEvent(b, off, len));
                    }
                }
            }

            @Override
            public void write(int b) throws IOException {
                synchronized (sync) {
                    logEvents.add(new LogEvent(new byte[]{(byte) b}, 0, 1));
                }
            }
        };
        var logFile = Files.createTempFile("carlotta-launcher-", ".log");
        // Printed before stderr is redirected, so the log path still reaches the real console.
        System.err.println(String.format("creating log file: %s", logFile));
        System.setOut(new PrintStream(outputSink, true));
        System.setErr(new PrintStream(outputSink, true));
        logger = setupLogging(logFile);
        logEvents.add(new LogEvent(logFile));
        // Uncaught exceptions on any thread are logged at error level instead of going to the
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(
                (t, e) -> logger.error(String.format("thread '%s' terminated unexpectedly", t), e)
        );
        logger.info(String.format("starting up, args: %s...", List.of(args)));
        if (Desktop.isDesktopSupported()) {
            var desktop = Desktop.getDesktop();
            for (var action : Desktop.Action.values()) {
                logger.info(String.format("%s: %s", action, desktop.isSupported(action)));
            }
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                logger.debug("registering APP_OPEN_FILE handler");
                // Each opened file becomes a launch Request on the application's request queue. dt
                // is measured from launchTime.
                desktop.setOpenFileHandler(e -> {
                    logger.info(String.format("opening file %s", e.getFiles()));
                    var dt = System.currentTimeMillis() - launchTime;
                    e.getFiles().stream()
                            .map(File::toURI)
                            .map(Request::launch)
                            .forEach(WebstartApplication.requestQueue::add);
                    // an open-file event right after startup means the launcher was started for this document only
                    if (dt <= LAUNCH_BY_DOC_THRESHOLD_MILLIS) {
                        logger.info(String.format("got app open after %d millis, treating this as a one-off", dt));
                        oneOff.set(true);
                    }
                });
            } else {
                logger.info("APP_OPEN_FILE not supported by Desktop");
            }
            if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                logger.debug("registering APP_OPEN_URI handler");
                desktop.setOpenURIHandler(e -> {
                    // A null URI is filtered out. URI events never set oneOff, unlike early file
                    // events.
                    logger.info(String.format("opening uri %s", e.getURI()));
                    Stream.of(e.getURI())
                            .filter(Objects::nonNull)
                            .map(Request::launch)
                            .forEach(WebstartApplication.requestQueue::add);
                });
            } else {
                logger.info("APP_OPEN_URI not supported by Desktop");
            }
        } else {
            logger.info("Desktop not supported");
        }
        Map<String, String> infoMap = new TreeMap<>();
        // The TreeMap sorts the java.* system properties by key, so they are logged
        // alphabetically.
        System.getProperties().entrySet().stream()
                .filter(e -> e.getKey().toString().startsWith("java."))
                .forEach(e -> infoMap.put(e.getKey().toString(), e.getValue().toString()));
        infoMap.entrySet().stream()
                .map(e -> String.format("%s=%s", e.getKey(), e.getValue()))
                .forEach(logger::info);

        // Copied into an ArrayList because parseLaunchArguments returns an immutable list and
        // removeIf needs a mutable one.
        var argList = new ArrayList<>(parseLaunchArguments(args));
        logger.info(String.format("parsed launch args: %s...", argList));
        var delivered = argList.removeIf(Main::deliverDocument);
        // Exits only if something was delivered and nothing is left. With no arguments at all,
        // delivered is false and startup continues.
        if (delivered && argList.isEmpty()) {
            logger.info("all arguments delivered to already running client instances, exiting.");
            return;
        }

        var instanceFile = RootRepository.gInstance.item(INSTANCE_FILE);
        // Makes up to five rounds, each running detectRunningInstance's own five attempts. With an
        // empty argList, successCount 0 equals size 0, so any running instance makes this process
        // exit. After a partial success, the next round sends every argument again, including
        // those already accepted.
        for (var i = 0; i < 5; ++i) {
            var runningInstance = detectRunningInstance(instanceFile);
            if (runningInstance == null) {
                break;
            }
            var successCount = argList.stream()
                    .map(arg -> Map.of("cmd", "launch", "arg", arg))
                    .map(runningInstance::send)
                    .filter(Objects::nonNull)
                    .count();
            if (argList.size() == successCount) {
                logger.info("launch request sucessfully passed on to already running launcher instance, exiting");
                return;
            }
        }

        // Arguments that no running instance took make this process one-off, so it exits after the
        // confirmed launch.
        if (!argList.isEmpty()) {
            oneOff.set(true);
        }

        LaunchEvent.gHub.addObserver(
                launchEvent -> {
                    if (oneOff.get() && launchEvent.confirmedEvent().isPresent()) {
                        logger.info("shutting down after confirmed launch");
                        System.exit(0);
                    }
                }
        );
        // Blocks until the JavaFX application exits. The remaining arguments become its
        // parameters.
        Application.launch(WebstartApplication.class, argList.toArray(String[]::new));
    }

    /**
     * Wraps IOException in the unchecked LaunchException so the call works inside the stream code
     * of reconstructSplitPath. The caller must close the returned stream.
     */
    private static Stream<Path> list(Path dir) {
        try {
            return Files.list(dir);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    // A document path containing blanks may arrive split over several arguments; try to put it back together.
    static List<String> parseLaunchArguments(String... args) {
        // Zero arguments give an empty list and one argument is returned unchanged. Only several
        // arguments go through the joining and matching below.
        if (args.length == 0) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return List.of(args[0]);
        }
        var combined = Stream.of(args).filter(Objects::nonNull).collect(Collectors.joining(" "));
        if (combined.toLowerCase().startsWith("file://")) {
            combined = combined.substring(7);
        }
        if (combined.contains("://")) {
            return List.of(combined);
        }
        // Path.of can throw InvalidPathException for characters the file system rejects.
        // The file URI prefix stripped above goes from the first part as well.
        var parts = Stream.of(args).filter(Objects::nonNull)
                .map(arg -> arg.toLowerCase().startsWith("file://") ? arg.substring(7) : arg)
                .map(Path::of).collect(Collectors.toList());
        // Matching starts from the working directory. For example, ["/docs/My", "Report.xml"]
        // searches /docs for entries matching "My" + one or more blanks + "Report.xml".
        var candidates = reconstructSplitPath(Path.of(""), parts);

        String msg;
        // One candidate is returned. Zero candidates or several blank-only variants build an error
        // message, and the several-variant message is HTML listing each candidate with its blanks
        // marked.
        switch (candidates.size()) {
            case 0: {
                msg = String.format("could not parse launch arguments: '%s'", combined);
                break;
            }
            case 1: {
                return List.of(candidates.get(0).toString());
            }
            default: {
                var candidatesList = candidates.stream()
                        .map(Path::toString)
                        .map(s -> s.replaceAll(" ", "<b>[BLANK]</b>"))
                        .map(s -> String.format("<li><tt>%s</tt></li>", s))
                        .collect(Collectors.joining("", "<ul>", "</ul>"));
                var remedy = "Ändra namn på dokumenten så att de får särskiljbara namn och försök igen.";
                msg = String.format(
                    "<html>Kan inte lokalisera startdokumentet:<br><br><tt>%s</tt><br><br><br>Följande kandidater skiljer sig bara åt med blanktecken:<br>%s<br><br>%s",
                    combined.replaceAll(" ", "<b>[BLANK+]</b>"),
                    candidatesList,
                    remedy
                );
            }
        }
        // Shows the error and then ends the process with exit code 18.
        Runnable alert = () -> {
            FXAlert.error().withText("Startproblem", msg).showAndWait();
            Runtime.getRuntime().exit(18);
        };
        try {
            invokeLater(alert);
        } catch (IllegalStateException e) {
            // Called from main, before the JavaFX toolkit runs: it is started for the alert, which
            // ends the process with exit code 18. The LaunchException below is thrown in every
            // case.
            javafx.application.Platform.startup(alert);
        }
        throw new LaunchException(msg);
    }

    // Matches the split parts against existing directory entries, where each gap may stand for one or more blanks.
    static List<Path> reconstructSplitPath(Path rootDir, List<Path> parts) {
        // With no parts the root itself is the result, and with one part it is resolved against
        // the root. Otherwise the search starts in the first part's parent, which replaces rootDir
        // when absolute, or in rootDir when the part has no parent.
        var modifiableParts = new ArrayList<>(parts);
        var partIter = modifiableParts.listIterator();
        if (!partIter.hasNext()) {
            return List.of(rootDir);
        }
        var partialPath = partIter.next();
        if (!partIter.hasNext()) {
            return List.of(rootDir.resolve(partialPath));
        }
        var goodPath = Optional.of(partialPath).map(Path::getParent).map(rootDir::resolve).orElse(rootDir);
        var split = new ArrayList<Path>();
        split.add(partialPath.getFileName());
        // Collects the first name of each following part until a part has more than one name. That
        // part's tail is written back and the iterator is stepped back, so nextIndex points at the
        // rest still to be matched. If no part has a tail, nextIndex reaches the end and each
        // match is returned as it is.
        while (partIter.hasNext()) {
            var nextPart = partIter.next();
            split.add(nextPart.getName(0));
            if (nextPart.getNameCount() > 1) {
                partIter.set(nextPart.subpath(1, nextPart.getNameCount()));
                partIter.previous();
                break;
            }
        }
        // Each segment is quoted literally and joined with " +", so every gap matches one or more
        // blanks. For example, [My, Big] matches "My Big" and "My  Big" but not "MyBig".
        var regex = split.stream().map(Path::toString).map(Pattern::quote).collect(Collectors.joining(" +"));
        var matcher = Pattern.compile(regex).matcher("");
        try (var content = list(goodPath)) {
            // Each matching entry becomes the new root for the remaining parts. For example,
            // [a/My, Big/x.txt] finds "a/My  Big" and recurses with [x.txt], giving "a/My
            // Big/x.txt", which is kept only if it exists.
            return content
                    .filter(p -> matcher.reset(p.getFileName().toString()).matches())
                    .map(candidate -> reconstructSplitPath(candidate, modifiableParts.subList(partIter.nextIndex(), modifiableParts.size())))
                    .flatMap(Collection::stream)
                    .filter(Files::exists)
                    .collect(Collectors.toList());
        }
    }
}
