/*
 * Describes one archive member for AbstractArchive: a path relative to the unpack root, whether it
 * is a directory, and an optional Unix mode. Without a mode the archive writer falls back to
 * owner-read, plus owner-execute for directories.
 */
package se.cyvonor.carlotta.rigby.webstart.io;

import java.util.Optional;

public class ArchiveEntry {

	private final String relativePath;
	private final boolean isDirectory;
	private final Optional<Integer> mode;

	private ArchiveEntry(String relativePath, boolean isDirectory, Optional<Integer> mode) {
		this.relativePath = relativePath;
		this.isDirectory = isDirectory;
		this.mode = mode;
	}

	public ArchiveEntry(String relativePath, boolean isDirectory) {
		this(relativePath, isDirectory, Optional.empty());
	}

	public ArchiveEntry(String relativePath, boolean isDirectory, int mode) {
		this(relativePath, isDirectory, Optional.of(mode));
	}

	public String getRelativePath() {
		return relativePath;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public Optional<Integer> getMode() {
		return mode;
	}
}
