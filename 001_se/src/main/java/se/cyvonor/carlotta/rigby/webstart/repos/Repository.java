/*
 * A directory on disk that serves as a file store, with child stores for subdirectories and a
 * RepositoryItem handle for each entry. Changes run through performUnlocked, which counts the
 * active callers per absolute directory in one map shared by all instances. The directory is
 * passed to Util.makeWriteable when the first caller enters and to Util.makeReadOnly when the last
 * one leaves. The child constructor creates its directory while the parent is unlocked. locate
 * walks a list of names down through nested stores, and uriToFileName turns an application URI
 * into a single entry name.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Util;

public class Repository {

    public static final String CARLOTTA_APPLICATION_NAME = "carlotta-application.xml";

    /**
     * Null strings sort before any non-null string; the other strings keep their natural order.
     */
    public static final Comparator<String> STRING_OR_NULL_COMPARATOR = Comparator.<String>nullsFirst(Comparator.<String>naturalOrder());
    public static final Comparator<URI> APP_COMPARATOR = Comparator.nullsFirst(Comparator
            .comparing(URI::getHost, STRING_OR_NULL_COMPARATOR)
            .thenComparing(URI::getPath, STRING_OR_NULL_COMPARATOR));

    /**
     * Maps each absolute directory to one thread id per call now inside performUnlocked. The same
     * id can appear several times when calls nest. Every access synchronizes on this map.
     */
    private static final Map<Path, List<Long>> lockMap = new TreeMap<>();
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Repository parent;
    private final Path dir;

    /**
     * The parent must not be null. The directory is created while the parent is unlocked. The
     * empty nested call then runs this store's own bookkeeping once, so the new directory goes
     * through makeWriteable and then makeReadOnly.
     */
    public Repository(Repository parent, String name) {
        this.parent = parent;
        this.dir = parent.dir().resolve(name);
        parent.performUnlocked(() -> {
            Util.createDirectories(dir);
            return performUnlocked(() -> {
                return null;
            });
        });
    }

    /**
     * A root store: no parent, and no directory is created.
     */
    public Repository(Path dir) {
        this.dir = dir;
        this.parent = null;
    }

    public Repository getParent() {
        return parent;
    }

    public Path dir() {
        return dir;
    }

    public final void performUnlocked(Runnable r) {
        performUnlocked(() -> {r.run(); return null;});
    }

    /**
     * If the directory does not exist, the supplier runs with no bookkeeping. Otherwise calls are
     * counted, so nesting works: if thread 7 enters twice, the list becomes [7, 7], and only after
     * both calls leave is the entry removed and makeReadOnly called.
     */
    public final <T> T performUnlocked(Supplier<T> supplier) {
        if (!Files.exists(dir)) {
            return supplier.get();
        }
        long currentThreadId = Thread.currentThread().getId();
        Path absolutePath = dir.toAbsolutePath();
        synchronized (Repository.lockMap) {
            List<Long> holdingThreads = Repository.lockMap.computeIfAbsent(absolutePath, k -> new ArrayList<>());
            if (holdingThreads.isEmpty()) {
                Util.makeWriteable(absolutePath);
            }
            holdingThreads.add(currentThreadId);
        }
        try {
            return supplier.get();
        } finally {
            // Cleanup runs even if the supplier throws, so a failed call never leaves the
            // directory counted as held.
            synchronized (Repository.lockMap) {
                List<Long> holdingThreads = Repository.lockMap.computeIfAbsent(absolutePath, k -> new ArrayList<>());
                if (!holdingThreads.remove(currentThreadId)) {
                    logger.warn("missing thread id");
                }
                if (holdingThreads.isEmpty()) {
                    lockMap.remove(absolutePath);
                    // The supplier may have deleted the directory itself, so it is only made
                    // read-only if it still exists.
                    if (Files.exists(absolutePath)) {
                        Util.makeReadOnly(absolutePath);
                    }
                }
            }
        }
    }

    /**
     * Every name but the last becomes a child store through asRepository, which creates the
     * directory if it is missing; the last name is returned as an item. For ["a", "b"], a becomes
     * a store and item b is returned. An empty path gives null. Without createIfMissing, any
     * missing or tampered part gives null, and the check may already have deleted a tampered
     * entry.
     */
    public RepositoryItem locate(Iterable<String> path, boolean createIfMissing) {
        Repository repo = this;
        for (Iterator<String> partIter = path.iterator(); partIter.hasNext(); ) {
            RepositoryItem item =  repo.item(partIter.next());
            if (!item.existsAndIsUntamperedWith()) {
                if (createIfMissing) {
                    // go on with the missing item
                } else {
                    return null;
                }
            }
            if (partIter.hasNext()) {
                repo = item.asRepository();
            } else {
                return item;
            }
        }
        return null;
    }

    public Path resolve(String name) {
        return dir.resolve(name);
    }

    /**
     * Hidden entries are skipped, and every other entry becomes an item of this store.
     */
    protected Stream<RepositoryItem> list() {
        return Optional.of(dir)
                .map(Util::list)
                .orElseGet(Stream::empty)
                .filter(p -> !Util.isHidden(p))
                .map(p -> new RepositoryItem(p.getFileName().toString(), this));
    }

    public String getAbsolutePath() {
        return dir.toAbsolutePath().toString();
    }

    public FileTime getLastModifiedTime() {
        try {
            return Files.getLastModifiedTime(dir);
        } catch (IOException ex) {
            throw new LaunchException(ex);
        }
    }

    public String getName() {
        return dir.getFileName().toString();
    }

    public RepositoryItem item(String name) {
        return new RepositoryItem(name, this);
    }

    /**
     * An item already held by this store is returned as it is. Otherwise it is moved here under
     * the same name, replacing any entry with that name.
     */
    public RepositoryItem moveHere(RepositoryItem item) {
        if (item.getRepository().equals(this)) {
            return item;
        }
        RepositoryItem result = new RepositoryItem(item.getName(), this);
        item.moveTo(result);
        return result;
    }

    public void delete(boolean contentsOnly) {
        logger.info(String.format("deleting directory %s", this));
        RecursiveDeletion.deleteRecursively(dir(), contentsOnly);
    }

    /**
     * Deletes every listed entry whose name is not in inUse. Returns false if any deletion failed,
     * and true if all succeeded or there was nothing to delete.
     */
    protected boolean deleteObsoleteFiles(Collection<String> inUse) {
        Set<Boolean> outcomes = list()
                .filter(item -> !inUse.contains(item.getName()))
                .peek(item -> logger.info(String.format("deleting obsolete file %s", item)))
                .map(RepositoryItem::deleteNoThrow)
                .collect(Collectors.toSet());
        return !outcomes.contains(Boolean.FALSE);
    }

    @Override
    public String toString() {
        if (dir == null) {
            return "-";
        }
        return dir.toString();
    }

    public static String uriToFileName(URI uri) {
        List<String> path = new ArrayList<>();
        Optional.ofNullable(uri)
                .map(URI::getHost)
                .ifPresent(path::add);
        Optional.ofNullable(uri)
                .map(URI::getPath)
                .map(p -> p.split("/"))
                .map(Stream::of)
                .orElseGet(Stream::empty)
                .filter(Objects::nonNull)
                .filter(s -> !s.isEmpty())
                .forEach(path::add);
        // A null URI, or one with no host and no segments, gives null.
        if (path.isEmpty()) {
            return null;
        }
        String last = path.get(path.size() - 1);
        int lastIndex = path.size() - 1;
        if (CARLOTTA_APPLICATION_NAME.equals(last)) {
            --lastIndex;
        }
        // Reached when carlotta-application.xml is the only part, for example a URI with no host
        // and that single segment.
        if (lastIndex < 0) {
            return null;
        }
        // Each run of characters other than letters, digits, '.', '-' and '_' becomes one space,
        // including the '/' joining the two kept parts. Spaces at the ends are trimmed, and the
        // inner ones become '-', so "my  app" gives "my-app".
        return Optional.of(String.join("/", path.subList(lastIndex, path.size())))
                .map(s -> s.replaceAll("[^\\p{L}\\p{Digit}\\.\\-\\_]+", " "))
                .map(String::trim)
                .map(s -> s.replace(' ', '-'))
                .orElse(null);
    }
}
