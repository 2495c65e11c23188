/*
 * A handle to one named entry inside a Repository; its path is resolved on each use, so the handle
 * is valid whether or not the entry exists. Each change runs inside the repository's
 * performUnlocked. Files written through createNew, moved or copied are marked read-only.
 * existsAndIsUntamperedWith accepts only read-only regular files owned by the current user, plus
 * non-regular entries such as directories; symbolic links, writable files and files owned by
 * others are deleted. Reading and downloading go through Util and Data on this item's path.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.KeyStore;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;
import se.cyvonor.carlotta.rigby.webstart.common.RuntimeResource;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.io.Data;

public class RepositoryItem {

    /**
     * Filled on first use by currentUser() and reused after that.
     */
    private static UserPrincipal currentUser;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String name;
    private final Repository repository;

    public RepositoryItem(String name, Repository repository) {
        this.name = name;
        this.repository = repository;
    }

    /**
     * Uses the same test as the tamper check: an existing regular file that is not writable.
     */
    public boolean isExecutable() {
        Path p = toPath();
        return Files.exists(p)
                && Files.isRegularFile(p)
                && !Files.isWritable(p);
    }

    private UserPrincipal getOwner(Path p) {
        try {
            return Files.getOwner(p, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public long size() {
        try {
            return Files.size(toPath());
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    /**
     * Files.exists follows links, so a dangling link counts as missing here and is not deleted.
     * The link test comes before the regular-file test; otherwise a link to a valid file would
     * pass.
     */
    public boolean existsAndIsUntamperedWith() {
        Path p = toPath();
        if (!Files.exists(p)) {
            return false;
        }
        if (Files.isSymbolicLink(p)) {
            Path linkTarget = null;
            try {
                // The target is read only for the log message, which shows "?" when it cannot be
                // read.
                linkTarget = Files.readSymbolicLink(p);
            } catch (IOException ioEx) {
                // ignore
            }
            logger.warn(String.format("deleting symbolic link: %s -> %s", p, Optional.ofNullable(linkTarget).map(Path::toString).orElse("?")));
            this.deleteIfExists();
            return false;
        }
        // Directories and other non-regular entries are accepted with no writability or owner
        // check.
        if (!Files.isRegularFile(p)) {
            return true;
        }
        if (Files.isWritable(p)) {
            logger.warn(String.format("deleting modifiable regular file: %s", this));
            this.deleteIfExists();
            return false;
        }
        UserPrincipal owner = getOwner(p);
        if (!currentUser().equals(owner)) {
            logger.warn(String.format("deleting regular file owned by %s: %s", owner, this));
            this.deleteIfExists();
            return false;
        }
        return true;
    }

    public RepositoryItem sibling(String name) {
        return new RepositoryItem(name, repository);
    }

    public String getName() {
        return name;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * An entry that is valid already is wrapped directly. Otherwise the constructor, which creates
     * the directory, runs inside this item's repository's performUnlocked. The nested unlock
     * inside the constructor is allowed because callers are counted.
     */
    public Repository asRepository() {
        Supplier<Repository> supplier = () -> new Repository(repository, name);
        if (this.existsAndIsUntamperedWith()) {
            return supplier.get();
        }
        return repository.performUnlocked(supplier);
    }

    /**
     * Gives null when the entry is missing or was deleted as tampered, and creates no directory.
     */
    public Repository asRepositoryIfExists() {
        if (this.existsAndIsUntamperedWith()) {
            return this.asRepository();
        }
        return null;
    }

    public boolean isVisibleDirectory() {
        Path p = toPath();
        return Files.isDirectory(p)
                && !Util.isHidden(p);
    }

    public URI toUri() {
        return toPath().toUri();
    }

    public Path toPath() {
        return repository.resolve(name).toAbsolutePath();
    }

    protected boolean cleanupFile() {
        logger.info(String.format("cleaning up %s...", this));
        return this.deleteNoThrow();
    }

    /**
     * Treats this item as a directory and deletes the entries in it whose names match none of the
     * given items. A missing or tampered directory counts as success.
     */
    protected boolean deleteObsoleteFiles(List<RepositoryItem> resourcesInUse) {
        Repository subRepo = this.asRepositoryIfExists();
        if (subRepo == null) {
            return true;
        }
        Set<String> namesInUse = resourcesInUse.stream()
                .map(RepositoryItem::getName)
                .collect(Collectors.toSet());
        return subRepo.deleteObsoleteFiles(namesInUse);
    }

    /**
     * KeyStore.getInstance(File, char[]) detects the keystore type from the file. Any failure is
     * wrapped in a LaunchException.
     */
    public KeyStore load(char[] password) {
        try {
            return KeyStore.getInstance(toPath().toFile(), password);
        } catch (Exception ex) {
            throw new LaunchException(ex);
        }
    }

    public byte[] readAll() {
        return Util.readAll(toPath());
    }
    
    public Document readXml() {
        return Data.readXml(toPath().toUri());
    }

    public void download(Resource resource) {
        Data.downloadFile(resource, this);
    }

    public void unpack(RuntimeResource runtime) {
        Data.unpackArchive(runtime, this);
    }

    /**
     * Any earlier entry is deleted first, because CREATE_NEW fails on an existing file. Every
     * other exception from the action is wrapped in a LaunchException; a LaunchException, such as
     * a bad signature found while a download is saved, keeps its type so that it is reported as such.
     */
    public <T> void createNew(Action<T> action, T arg) {
        repository.performUnlocked(() -> {
            deleteIfExists();
            Path p = toPath();
            try (OutputStream outputStream = Files.newOutputStream(p, StandardOpenOption.CREATE_NEW)) {
                // The file is marked read-only just after it is created, while the stream is
                // already open, and before any content is written.
                Util.makeReadOnly(p);
                action.handle(outputStream, arg);
            } catch (LaunchException lEx) {
                throw lEx;
            } catch (Exception ioEx) {
                throw new LaunchException(ioEx);
            }
        });
    }

    /**
     * Returns the absolute path of the written properties file; the comment goes into the file
     * through Properties.store.
     */
    public String write(Properties properties, String comment) {
        createNew(properties::store, comment);
        return toPath().toAbsolutePath().toString();
    }

    /**
     * The same password is passed to KeyStore.store.
     */
    public void write(KeyStore keyStore, char[] password) {
        createNew(keyStore::store, password);
    }

    /**
     * Pretty-printed XML with a four-space indent.
     */
    private void writeXmlAction(OutputStream outputStream, Element e) throws IOException {
        new XMLOutputter(Format.getPrettyFormat().setIndent("    ")).output(e, outputStream);
    }

    public void write(Element e) {
        createNew(this::writeXmlAction, e);
    }

    /**
     * Encodes the text as UTF-8. Closing the writer also closes the stream passed in.
     */
    private void writeUtf8Action(OutputStream outputStream, String text) throws IOException {
        try (Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
            writer.write(text);
        }
    }

    public void writeUtf8(String utf8) {
        createNew(this::writeUtf8Action, utf8);
    }

    /**
     * NOFOLLOW_LINKS lets a symbolic link, even a dangling one, be found and removed as itself.
     * The entry is made writable first, because the items here are kept read-only.
     */
    public void deleteIfExists() {
        repository.performUnlocked(() -> {
            Path p = toPath();
            if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
                Util.makeWriteable(p);
                Util.deleteIfExists(p);
            }
        });
    }

    /**
     * Turns any failure into false and logs a warning, so bulk cleanups can continue and report
     * the overall result.
     */
    public boolean deleteNoThrow() {
        try {
            this.deleteIfExists();
            return true;
        } catch (Exception ex) {
            logger.warn(String.format("could not delete file %s", this), ex);
            return false;
        }
    }

    /**
     * True only if this call created the empty file; an existing entry gives false, and any other
     * I/O error is wrapped.
     */
    public boolean createFileIfMissing() {
        return repository.performUnlocked(() -> {
            try {
                Files.createFile(toPath());
                return true;
            } catch (FileAlreadyExistsException faeEx) {
                return false;
            } catch (IOException ioEx) {
                throw new LaunchException(ioEx);
            }
        });
    }

    /**
     * Unlocks the source directory and then the target directory. When both are the same store,
     * the nested call is counted. REPLACE_EXISTING overwrites the target, and the moved file is
     * made read-only afterwards.
     */
    public void moveTo(RepositoryItem target) {
        repository.performUnlocked(() -> {
            target.getRepository().performUnlocked(() -> {
                Util.makeWriteable(this.toPath());
                Path targetPath = target.toPath();
                Util.move(this.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                Util.makeReadOnly(targetPath);
            });
        });
    }

    /**
     * Does nothing when the file system has no POSIX attribute view.
     */
    public void setPosix(Set<PosixFilePermission> permissions) {
        Optional.ofNullable(Files.getFileAttributeView(toPath(), PosixFileAttributeView.class))
                .ifPresent(attributes -> Util.setPosix(attributes, permissions));
    }

    /**
     * Empty when the file system has no POSIX attribute view.
     */
    public Optional<Set<PosixFilePermission>> getPosix() {
        return Optional.ofNullable(Files.getFileAttributeView(toPath(), PosixFileAttributeView.class))
                .map(Util::readAttributes)
                .map(PosixFileAttributes::permissions);
    }

    /**
     * Only the target directory is unlocked. Files.copy with no options fails if the target
     * exists, and that failure is wrapped in a LaunchException.
     */
    public static void copy(RepositoryItem source, RepositoryItem target) {
        target.getRepository().performUnlocked(() -> {
            Path targetPath = target.toPath();
            try {
                Files.copy(source.toPath(), targetPath);
            } catch (IOException ex) {
                throw new LaunchException(ex);
            }
            Util.makeReadOnly(targetPath);
        });
    }

    /**
     * Replaces any entry at the link path. A later existsAndIsUntamperedWith on that item deletes
     * the link again.
     */
    public static void createLink(RepositoryItem linkItem, Path targetPath) {
        linkItem.getRepository().performUnlocked(() -> {
            Path linkPath = linkItem.toPath();
            Util.deleteIfExists(linkPath);
            Util.createSymbolicLink(linkPath, targetPath);
        });
    }

    @Override
    public String toString() {
        return toPath().toString();
    }

    /**
     * Looks up the user.name system property through the default file system. Synchronized so that
     * concurrent first calls do a single lookup; a failed lookup is not cached and is retried on
     * the next call.
     */
    private static synchronized UserPrincipal currentUser() {
        if (RepositoryItem.currentUser == null) {
            try {
                RepositoryItem.currentUser = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"));
            } catch (IOException ioEx) {
                throw new LaunchException("could not determine current user principal", ioEx);
            }
        }
        return RepositoryItem.currentUser;
    }

}
