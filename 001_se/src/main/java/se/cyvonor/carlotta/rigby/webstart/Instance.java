/*
 * Identifies a running process by pid and recorded start time, together with a localhost port or a
 * socket path for sending it messages. write renders the fields as an "instance" element handed to
 * a caller-supplied consumer, and fromURI reads such a document back. isValid compares the
 * recorded start time with that of the live process holding the pid, so a record left behind after
 * the pid was reused is rejected. send prefers the path over the port and returns null when the
 * exchange fails with IOException.
 */
package se.cyvonor.carlotta.rigby.webstart;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.jdom2.Document;
import org.jdom2.Element;

import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.io.Data;
import se.cyvonor.common.util.InstanceManagement;

/**
 * An instance is a unique pid, with a recorded start time, and either a port
 * for sending IPC-messages to on localhost, or a path for
 * opening a unix domain socket.
 * <p>
 * A second check is added against very stale pid records by including start-time of the
 * process.
 */
public class Instance {

    private final Long pid;

    /**
     * Epoch milliseconds; may be null when the platform reports no start instant, which makes
     * isValid false.
     */
    private final Long recordedStartTime;

    private final Integer imcPort;

    private final Path imcPath;

    private Instance(Long pid, Long startTime, Integer imcPort, Path imcPath) {
        this.pid = pid;
        this.recordedStartTime = startTime;
        this.imcPort = imcPort;
        this.imcPath = imcPath;
    }

    public Instance(ProcessHandle processHandle, Integer imcPort, Path imcPath) {
        // An empty start instant from the handle is stored as null.
        this(processHandle.pid(), processHandle.info().startInstant().map(Instant::toEpochMilli).orElse(null), imcPort, imcPath);
    }

    public Long getPid() {
        return pid;
    }

    public Long getRecordedStartTime() {
        return recordedStartTime;
    }

    public Integer getImcPort() {
        return imcPort;
    }

    public Path getImcPath() {
        return imcPath;
    }

    public void write(Consumer<Element> writer) {
        Element info = new Element("instance");
        // pid and startTime are always passed, even when null; port and path are added only when
        // set.
        Util.addChildText(info, "pid", pid);
        Util.addChildText(info, "startTime", recordedStartTime);
        Optional.ofNullable(imcPort).ifPresent(port -> Util.addChildText(info, "imcPort", port));
        Optional.ofNullable(imcPath).ifPresent(path -> Util.addChildText(info, "imcPath", path));
        writer.accept(info);
    }

    public Map<String, String> send(Map<String, String> cmd) {
        try {
            // When both path and port are set, the path wins; the port is used only otherwise.
            if (imcPath != null) {
                return InstanceManagement.send(imcPath, 5000L, cmd);
            }
            return InstanceManagement.send(imcPort, 5000L, cmd);
        }
        catch (IOException ioEx) {
            // IOException is not propagated, so callers must treat null as failure to reach the
            // instance.
            return null;
        }
    }

    public static Instance fromURI(URI uri) {
        Document appDoc = Data.readXml(uri);
        // The root element's own name is not checked, only its children.
        Element rootElement = appDoc.getRootElement();
        Objects.requireNonNull(rootElement, "root element");
        // pid is required: a missing child gives null text and parseLong throws
        // NumberFormatException.
        long pid = Long.parseLong(rootElement.getChildText("pid"));
        // getChildText returns null for a missing child, which map turns into an empty Optional,
        // so absent optional fields become null while malformed numbers still throw.
        Long startTime = Optional.of("startTime")
            .map(rootElement::getChildText)
            .map(Long::parseLong)
            .orElse(null);
        Integer imcPort = Optional.of("imcPort")
            .map(rootElement::getChildText)
            .map(Integer::parseInt)
            .orElse(null);
        Path imcPath = Optional.of("imcPath")
            .map(rootElement::getChildText)
            .map(Path::of)
            .orElse(null);
        return new Instance(pid, startTime, imcPort, imcPath);
    }

    /**
     * Uses all four fields, matching equals, so equal instances hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 71 * hash + Objects.hashCode(pid);
        hash = 71 * hash + Objects.hashCode(recordedStartTime);
        hash = 71 * hash + Objects.hashCode(imcPort);
        hash = 71 * hash + Objects.hashCode(imcPath);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Instance other = (Instance) obj;
        if (!Objects.equals(pid, other.pid)) {
            return false;
        }
        if (!Objects.equals(recordedStartTime, other.recordedStartTime)) {
            return false;
        }
        if (!Objects.equals(imcPort, other.imcPort)) {
            return false;
        }
        if (!Objects.equals(imcPath, other.imcPath)) {
            return false;
        }
        return true;
    }

    public boolean isValid() {
        if (recordedStartTime==null) {
            return false;
        }
        // Empty when pid is null, no such process exists or its start instant is unknown; example:
        // recorded 1000 against a live start of 2000 means the pid now belongs to another process,
        // so the result is false.
        Long actualStartTime = Optional.ofNullable(pid)
            .flatMap(ProcessHandle::of)
            .map(ProcessHandle::info)
            .flatMap(ProcessHandle.Info::startInstant)
            .map(Instant::toEpochMilli)
            .orElse(null);
        return recordedStartTime.equals(actualStartTime);
    }
}
