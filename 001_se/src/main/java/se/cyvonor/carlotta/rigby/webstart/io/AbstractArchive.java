package se.cyvonor.carlotta.rigby.webstart.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.repos.Repository;
import se.cyvonor.carlotta.rigby.webstart.repos.RepositoryItem;

/**
 * Unpacks an archive stream into a repository one entry at a time. Subclasses decode the format in
 * nextEntry.
 */
public abstract class AbstractArchive<I extends InputStream> extends FileSaver {

	private final I inputStream;

	public AbstractArchive(AbstractDataStream<I> dataStream) {
		super(dataStream);
		this.inputStream = dataStream.getInputStream();
	}

	/**
	 * Returns null at the end. File content is then read from this same stream, so after each call
	 * it must yield only the current entry's bytes.
	 */
	protected abstract ArchiveEntry nextEntry(I inputStream) throws IOException;

	@Override
	public StreamInfo write(RepositoryItem target) {
		Repository repository = target.asRepository();
		for (ArchiveEntry entry; ; ) {
			try {
				entry = nextEntry(inputStream);
			} catch (IOException ioEx) {
				throw new LaunchException(ioEx);
			}
			if (entry == null) {
				break;
			}
			// Absolute paths are rejected. Blank segments from doubled or trailing slashes are
			// dropped, so "a//b/" becomes [a, b].
			if (entry.getRelativePath().startsWith("/")) {
				throw new LaunchException(String.format("archive entry is not relative: %s", entry.getRelativePath()));
			}
			List<String> relativePath = Stream.of(entry.getRelativePath().split("/"))
								  .filter(s -> !s.isBlank())
								  .collect(Collectors.toList());
			RepositoryItem item = repository.locate(relativePath, true);
			if (entry.isDirectory()) {
				item.asRepository();
			} else {
				super.write(item);
			}
			// Only owner bits are honoured and write is never set: mode 0755 gives read and
			// execute. An entry without a mode becomes owner-read only. A directory always keeps
			// execute, so that the entries after it can be written into it and reached.
			if (entry.getMode().isPresent()) {
				Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
				//read
				if ((entry.getMode().get() & 0400) != 0) {
					permissions.add(PosixFilePermission.OWNER_READ);
				}
				//write
				if ((entry.getMode().get() & 0200) != 0) {
					//write permission is never granted
				}
				//execute
				if ((entry.getMode().get() & 0100) != 0 || entry.isDirectory()) {
					permissions.add(PosixFilePermission.OWNER_EXECUTE);
				}
				item.setPosix(permissions);
			} else {
				item.setPosix(entry.isDirectory()
						? Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_EXECUTE)
						: Set.of(PosixFilePermission.OWNER_READ));
			}
		}
		// Reports the info of the whole archive stream, not of any single entry.
		return getDataStream().getStreamInfo();
	}
}
