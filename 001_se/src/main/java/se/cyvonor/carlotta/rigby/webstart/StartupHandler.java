/*
 * Turns a startup request, a string map carrying "pid", "port" and "appKey", into a reply map
 * holding either one "error" entry or one "ok" entry. apply wraps handleStartup so that any
 * exception becomes an error reply instead of propagating to the caller. handleStartup parses the
 * three values, finds the live process and the stored application, then records an Instance
 * through Storage and posts a confirmed launch event. The Storage given to the constructor is the
 * only shared state, and it must already hold the application for the given appKey.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.LaunchEvent;

public class StartupHandler implements UnaryOperator<Map<String,String>> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Storage storage;

    public StartupHandler(final Storage storage) {
        this.storage = storage;
    }

    /**
     * Each failed check returns early with a single "error" entry and leaves storage untouched;
     * save and the launch event happen only after all three lookups succeed.
     */
    private Map<String,String> handleStartup(final Map<String,String> request) {
        // A missing key makes request.get return null, which empties the Optional, so the value
        // becomes null instead of throwing; a null result from the parser does the same.
        final Long pid = Optional.of("pid")
                .map(request::get)
                .map(Util::parseLong)
                .orElse(null);
        final Integer port = Optional.of("port")
                .map(request::get)
                .map(Util::parseInt)
                .orElse(null);
        final Integer appKey = Optional.of("appKey")
                .map(request::get)
                .map(Util::parseInt)
                .orElse(null);

        // For example, a request without "port" gets an error whose text echoes the whole request
        // map.
        if (pid == null || port == null || appKey == null) {
            return Map.of("error", String.format("must specify pid, port, appKey: %s", request));
        }

        // ProcessHandle.of yields an empty Optional when no process with that pid exists, for
        // instance one that has already exited.
        final Optional<ProcessHandle> optionalProcessHandle = ProcessHandle.of(pid);
        if (!optionalProcessHandle.isPresent()) {
            return Map.of("error", String.format("could not get processhandle for pid=%d: %s",pid,request));
        }
        final ProcessHandle processHandle = optionalProcessHandle.get();

        final Optional<Application> optionalApp = storage.lookup(appKey);
        if (!optionalApp.isPresent()) {
            return Map.of("error", String.format("could not get application for appKey=%d: %s",appKey,request));
        }

        final Application app = optionalApp.get();
        // The saved Instance ties the live process handle to the port the request reported.
        storage.save(app, new Instance(processHandle, port,null));
        LaunchEvent.postConfirmed(app);
        return Map.of("ok", "registered");
    }

    @Override
    public Map<String, String> apply(final Map<String, String> request) {
        try {
            return handleStartup(request);
        } catch (final Exception ex) {
            logger.error(String.format("could not process request: %s",request),ex);
            // Objects.toString falls back to the exception's toString when getMessage is null, so
            // the reply never holds a null value, which Map.of would reject. A null request also
            // ends here, because binding request::get on null throws.
            return Map.of("error", Objects.toString(ex.getMessage(), ex.toString()));
        }
    }
}
