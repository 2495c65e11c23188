/*
 * Static helpers for a launcher that read and write JDOM XML elements, turn strings into URIs,
 * names and sizes, find or create nested directories, and toggle whether files are writeable. Most
 * file-system members wrap a single java.nio.file call and rethrow its checked IOException as the
 * unchecked LaunchException, so callers need no try blocks. Writeability goes through the private
 * setWriteability overloads. The Path overload picks the DOS, POSIX and ACL views the file store
 * supports. The ACL overload reads the current user's principal from a lazily filled static cache.
 */
package se.cyvonor.carlotta.rigby.webstart.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.LoggerFactory;

public final class Util {
    private Util() {}

    /**
     * Returns null when URI.toURL reports a MalformedURLException; the IllegalArgumentException it
     * throws for a relative URI is not caught and reaches the caller.
     */
    public static URL toURL(final URI uri) {
        try {
            return uri.toURL();
        } catch (MalformedURLException muEx) {
            return null;
        }
    }

    /**
     * A missing child makes requireNonNull throw with the message "<name>", which is wrapped
     * together with parse failures in a LaunchException naming the element. Text that stringToUri
     * cannot parse yields null rather than an exception.
     */
    public static URI getUri(final Element e, final String name) {
        try {
            final String uri = e.getChildText(name);
            Objects.requireNonNull(uri, String.format("<%s>", name));
            return stringToUri(uri);
        } catch (Exception ex) {
            throw new LaunchException(String.format("could not get <%s> as URI", name), ex);
        }
    }

    public static void addResource(final Element e, final Resource resource, final String name) {
        if (resource != null) {
            e.addContent(resource.toElement(name));
        }
    }

    /**
     * Returns the same element so calls can be chained; a null value adds no child at all, not an
     * empty one.
     */
    public static Element addChildText(final Element e, final String name, final Object value) {
        if (value != null) {
            e.addContent(new Element(name).addContent(value.toString()));
        }
        return e;
    }

    public static String lastPart(final URI uri) {
        // Empty segments from leading, trailing or doubled slashes are dropped, so "/a/b/c.jar/"
        // yields "c.jar"; a path of only slashes leaves the list empty and throws below.
        final List<String> path = Stream.of(uri.getPath().split("/"))
                .filter(Objects::nonNull)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        if (path.isEmpty()) {
            throw new LaunchException(String.format("could not get last part of uri=%s", uri));
        }
        return path.get(path.size() - 1);
    }

    /**
     * Resolves each name in turn under p, creating a missing directory only when createIfMissing
     * is set; an existing non-directory at any step gives an empty result. With no names the loop
     * is skipped and p itself is returned as already existing, without checking that it is a
     * directory.
     */
    public static Optional<PathStatus> subdir(final boolean createIfMissing, Path p, final String ... names) {
        boolean created = false;
        for (final String name : names) {
            // Reset on every step, so the flag only reflects the final segment: with base /x, "a"
            // present and "b" missing, b is created and the result is PathStatus(/x/a/b, false).
            created = false;
            p = p.resolve(name);
            if (!Files.exists(p)) {
                if (!createIfMissing) {
                    return Optional.empty();
                }
                try {
                    Files.createDirectories(p);
                    created = true;
                } catch (IOException ioEx) {
                    throw new LaunchException(ioEx);
                }
            }
            if (!Files.isDirectory(p)) {
                return Optional.empty();
            }
        }
        return Optional.of(new PathStatus(p, !created));
    }

    public static Optional<Path> subdir(final Path p, final String ... names) {
        return subdir(false, p, names).map(PathStatus::getPath);
    }

    public static PathStatus createIfMissing(final Path p, final String ... names) {
        // Creation is allowed, so the Optional is empty only when an existing component is not a
        // directory; get() then throws NoSuchElementException.
        return subdir(true, p, names).get();
    }

    @SuppressWarnings("SameParameterValue")
    public static List<String> getChildrenAsTextList(final Element e, final String childName) {
        // getTextNormalize trims each child's text and collapses internal whitespace runs to
        // single spaces.
        return e.getChildren(childName).stream()
                .map(Element::getTextNormalize)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static void addTextListChildren(final Element e, final String childName, final List<?> values) {
        // A null list is treated as empty, and null elements add nothing because addChildText
        // skips them.
        Optional.ofNullable(values)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .forEach(childValue -> addChildText(e, childName, childValue));
    }

    public static void writeToFile(final Element e, final Path p) {
        // Pretty format with a four-space indent; newOutputStream without options creates the file
        // or truncates an existing one.
        final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setIndent("    "));
        try (final OutputStream outputStream = Files.newOutputStream(p)) {
            outputter.output(e, outputStream);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as malformed text, so both
     * return null.
     */
    public static Integer parseInt(final String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException nfEx) {
            return null;
        }
    }

    /**
     * Same null-on-failure contract as parseInt, for the long range.
     */
    public static Long parseLong(final String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException nfEx) {
            return null;
        }
    }

    /**
     * This and the following one-call wrappers only convert IOException to LaunchException; any
     * other exception from the nio call passes through unchanged.
     */
    public static FileTime getLastModifiedTime(final Path p) {
        try {
            return Files.getLastModifiedTime(p);
        } catch (IOException ex) {
            throw new LaunchException(ex);
        }
    }

    public static PosixFileAttributes readAttributes(final PosixFileAttributeView view) {
        try {
            return view.readAttributes();
        } catch (IOException ex) {
            throw new LaunchException(ex);
        }
    }

    public static void setPosix(final PosixFileAttributeView view, final Set<PosixFilePermission> posix) {
        try {
            view.setPermissions(posix);
        } catch (IOException ex) {
            throw new LaunchException(ex);
        }
    }

    public static boolean isHidden(final Path p) {
        try {
            return Files.isHidden(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static byte[] readAllBytes(final Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void createDirectories(final Path p) {
        try {
            Files.createDirectories(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static long size(final Path p) {
        try {
            return Files.size(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void delete(final Path p) {
        try {
            Files.delete(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void deleteIfExists(final Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void move(final Path source, final Path target, final CopyOption ... copyOptions) {
        try {
            Files.move(source, target, copyOptions);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void walkFileTree(final Path dir, final FileVisitor<Path> visitor) {
        try {
            Files.walkFileTree(dir, visitor);
        } catch (IOException ex) {
            throw new LaunchException(ex);
        }
    }

    /**
     * Function for stream mapping that yields the object as T, or null when it is another type; a
     * null input also gives null, because Class.cast accepts null.
     */
    public static <T> Function<Object, T> caster(final Class<T> c) {
        return o -> {
            try {
                return c.cast(o);
            } catch (ClassCastException ccEx) {
                return null;
            }
        };
    }

    public static byte[] readAll(final Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void copy(final Path source, final Path target) {
        try {
            Files.copy(source, target);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static OutputStream newOutputStream(final Path target, final OpenOption ... openOptions) {
        try {
            return Files.newOutputStream(target, openOptions);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    /**
     * Null means no lookup has happened yet; an empty Optional records a failed lookup, so a
     * failure is logged once and not retried.
     */
    private static Optional<UserPrincipal> userPrincipal;

    /**
     * Synchronized so concurrent first calls perform the lookup only once and all see the same
     * cached value.
     */
    private static synchronized Optional<UserPrincipal> getUserPrincipal() {
        if (userPrincipal == null) {
            final String userName = System.getProperty("user.name");
            try {
                userPrincipal = Optional.ofNullable(FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(userName));
            } catch (IOException ioEx) {
                LoggerFactory.getLogger(Util.class).warn(String.format("could not lookup user principal for %s", userName), ioEx);
                userPrincipal = Optional.empty();
            }
        }
        return userPrincipal;
    }

    private static void setWriteability(final DosFileAttributeView dosAttributes, final boolean writeable) throws IOException {
        // The DOS read-only attribute is the inverse of writeable.
        dosAttributes.setReadOnly(!writeable);
    }

    /**
     * The key is ignored; each computeIfAbsent call gets its own empty, mutable EnumSet.
     */
    private static <T> Set<AclEntryPermission> createPermissionSet(final T key) {
        return EnumSet.noneOf(AclEntryPermission.class);
    }

    /**
     * Silently does nothing when the current user's principal is unknown. All ACL entries for that
     * user are merged into one entry per type, and every other principal's entries keep their
     * relative order. Making a file read-only moves the four write permissions from ALLOW to DENY;
     * making it writeable moves them back.
     */
    private static void setWriteability(final AclFileAttributeView aclAttributes, final boolean writeable) throws IOException {
        final UserPrincipal up = getUserPrincipal().orElse(null);
        if (up == null) {
            return;
        }
        final Set<AclEntryPermission> writePermissions = EnumSet.of(
                AclEntryPermission.APPEND_DATA,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.DELETE_CHILD,
                AclEntryPermission.DELETE);
        final List<AclEntry> modifiedList = new ArrayList<>();
        // TreeMap orders keys by enum order, so the ALLOW entry is built before the DENY entry.
        final Map<AclEntryType, Set<AclEntryPermission>> thisUsersPermissions = new TreeMap<>();
        for (final AclEntry aclEntry : aclAttributes.getAcl()) {
            if (up.equals(aclEntry.principal())) {
                thisUsersPermissions.computeIfAbsent(aclEntry.type(), Util::createPermissionSet)
                        .addAll(aclEntry.permissions());
            } else {
                modifiedList.add(aclEntry);
            }
        }
        // Both a DENY and an ALLOW entry are always produced for the user, even when one ends up
        // with no permissions.
        final Set<AclEntryPermission> denyPermissions = thisUsersPermissions.computeIfAbsent(
                AclEntryType.DENY,
                Util::createPermissionSet);
        final Set<AclEntryPermission> allowPermissions = thisUsersPermissions.computeIfAbsent(
                AclEntryType.ALLOW,
                Util::createPermissionSet);
        if (writeable) {
            denyPermissions.removeAll(writePermissions);
            allowPermissions.addAll(writePermissions);
        } else {
            denyPermissions.addAll(writePermissions);
            allowPermissions.removeAll(writePermissions);
        }
        // Each DENY entry goes to index 0 and each other entry is appended. For example, [other
        // ALLOW, me ALLOW{READ_DATA}] made read-only becomes [me DENY{APPEND_DATA, WRITE_DATA,
        // DELETE_CHILD, DELETE}, other ALLOW, me ALLOW{READ_DATA}]. Every rebuilt entry carries
        // both inherit flags.
        thisUsersPermissions.entrySet().stream()
                .map(e -> AclEntry.newBuilder()
                        .setPrincipal(up)
                        .setType(e.getKey())
                        .setPermissions(e.getValue())
                        .setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
                        .build())
                // DENY is supposed to be above ALLOW
                .forEach(aclEntry -> modifiedList
                        .add(AclEntryType.DENY.equals(aclEntry.type()) ? 0 : modifiedList.size(), aclEntry));
        // modifiedList now contains entries for user principal and other principals
        if (!modifiedList.equals(aclAttributes.getAcl())) {
            // The ACL is written only when the rebuilt list differs from the current one, so an
            // unchanged file is not touched.
            aclAttributes.setAcl(modifiedList);
        }
    }

    private static void setWriteability(final PosixFileAttributeView posixAttributes, final boolean writeable) throws IOException {
        // Making a file writeable only adds owner write, leaving group and other bits as they are.
        // Making it read-only strips owner write and every group and other bit: rwxr-xr-x becomes
        // r-x------, and making that writeable again gives rwx------.
        final Set<PosixFilePermission> permissions = posixAttributes.readAttributes().permissions();
        if (writeable) {
            permissions.add(PosixFilePermission.OWNER_WRITE);
        } else {
            permissions.removeAll(Set.of(
                    PosixFilePermission.OWNER_WRITE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_READ,
                    PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_READ
            ));
        }
        posixAttributes.setPermissions(permissions);
    }

    /**
     * Symbolic links are left alone. Every view the store supports is applied, so a store with
     * both POSIX and ACL views gets both. The DOS read-only flag counts only where there are no
     * POSIX permissions: elsewhere it is an extended attribute, which a read-only file refuses.
     */
    private static void setWriteability(final Path p, final boolean writeable) {
        if (Files.isSymbolicLink(p)) {
            return;
        }
        try {
            // The store containing p decides which attribute views are applied below.
            final FileStore fileStore = Files.getFileStore(p);

            if (fileStore.supportsFileAttributeView(DosFileAttributeView.class)
                    && !fileStore.supportsFileAttributeView(PosixFileAttributeView.class)) {
                setWriteability(Files.getFileAttributeView(p, DosFileAttributeView.class), writeable);
            }

            if (fileStore.supportsFileAttributeView(PosixFileAttributeView.class)) {
                setWriteability(Files.getFileAttributeView(p, PosixFileAttributeView.class), writeable);
            }

            if (fileStore.supportsFileAttributeView(AclFileAttributeView.class)) {
                setWriteability(Files.getFileAttributeView(p, AclFileAttributeView.class), writeable);
            }
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static void makeReadOnly(final Path p) {
        setWriteability(p, false);
    }

    public static void makeWriteable(final Path p) {
        setWriteability(p, true);
    }

    public static Path createLink(final Path link, final Path target) {
        try {
            return Files.createLink(link, target);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static Path createSymbolicLink(final Path link, final Path target, final FileAttribute<?> ... attributes) {
        try {
            return Files.createSymbolicLink(link, target, attributes);
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    public static Stream<Path> list(final Path dir) {
        // The listing is collected eagerly so the directory stream is closed before returning; the
        // returned stream holds no open handle.
        try (final Stream<Path> s = Files.list(dir)) {
            return s.collect(Collectors.toList()).stream();
        } catch (IOException ioEx) {
            throw new LaunchException(ioEx);
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1. Any read failure returns null and discards
     * the bytes read so far. The stream is not closed here, so the caller keeps ownership of it.
     */
    public static byte[] readAll(final InputStream inputStream) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int r;
        while (true) {
            try {
                r = inputStream.read(buf);
            } catch (Exception ex) {
                return null;
            }
            if (r == -1) {
                return baos.toByteArray();
            }
            baos.write(buf, 0, r);
        }
    }

    public static URI stringToUri(final String s) {
        if (s == null) {
            return null;
        }
        try {
            // A string naming an existing local file becomes a file: URI. Text that is not valid
            // path syntax falls through to URI parsing.
            final Path p = Path.of(s);
            if (Files.exists(p)) {
                return p.toUri();
            }
        } catch (InvalidPathException ipEx) {
            // ignore
        }
        try {
            final int r = s.lastIndexOf(';');
            final String stripped = s.substring(0, r != -1 ? r : s.length());
            return new URI(stripped);
        } catch (URISyntaxException uriEx) {
            return null;
        }
    }

    public static String formatSize(final long v) {
        if (v < 1024) {
            return v + " B";
        }
        // z is floor(log2 v) / 10, the index of the 1024 power and of its letter. For v = 1536
        // there are 53 leading zeros, (63 - 53) / 10 = 1, and 1536 / 1024 gives "1.5 KB".
        // Long.MAX_VALUE gives z = 6, 'E'. Negative values take the "B" branch. The decimal
        // separator follows the default locale.
        final int z = (63 - Long.numberOfLeadingZeros(v)) / 10;
        return String.format("%.1f %sB", (double)v / (1L << (z*10)), " KMGTPE".charAt(z));
    }

    public static String composeAppName(final URI uri) {
        Optional<URI> optionalSource = Optional.ofNullable(uri);
        List<String> path = optionalSource
                .map(URI::getPath)
                .map(s -> s.split("/"))
                .map(Stream::of)
                .orElseGet(Stream::empty)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        List<String> parts = new ArrayList<>();
        if (!path.isEmpty()) {
            // last path segment without its extension
            final String last = path.get(path.size() - 1);
            final int r = last.lastIndexOf('.');
            final String namePart;
            // The extension is cut only when the dot sits after index 1 and is not the last
            // character, so "tool.jnlp" gives "tool" while ".jnlp", "a.jnlp" and "tool." stay
            // whole.
            if (r > 1 && r < last.length() - 1) {
                namePart = last.substring(0, r);
            } else {
                namePart = last;
            }
            parts.add(namePart);
        }
        optionalSource
                .map(URI::getHost)
                .ifPresent(parts::add);
        return String.join("@", parts);
    }
}
