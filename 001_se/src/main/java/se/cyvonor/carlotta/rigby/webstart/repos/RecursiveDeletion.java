/*
 * Deletes the contents of a directory tree in two phases: a file-tree walk records every file and
 * subdirectory, then files are deleted in parallel and, unless only contents are wanted,
 * subdirectories afterwards. Each deletion goes through a Repository item for the parent, failures
 * are gathered and logged instead of thrown, and a DataEvent reports the size of each removed
 * file. The root directory itself is never deleted.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.events.DataEvent;

public class RecursiveDeletion extends SimpleFileVisitor<Path> {

  private final List<Path> files = new ArrayList<>();
  private final List<Path> directories = new ArrayList<>();
  /**
   * A concurrent queue because failures are added from the parallel stream that deletes files.
   */
  private final Collection<Path> problems = new ConcurrentLinkedQueue<>();
  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final Path root;

  public RecursiveDeletion(Path root) {
    this.root = root;
  }

  /**
   * Returns false and records the path when the delete fails, so one stuck file does not stop the
   * others.
   */
  private boolean temporarilyUnlockParentAndDeleteFile(Path path) {
    Repository parent = new Repository(path.getParent());
    if (!parent.item(path.getFileName().toString()).deleteNoThrow()) {
      problems.add(path);
      return false;
    }
    return true;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    files.add(file);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    return super.preVisitDirectory(dir, attrs);
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
    if (exc != null) {
      throw exc;
    }
    if (!dir.equals(root)) {
      directories.add(dir);
    }
    return FileVisitResult.CONTINUE;
  }

  /**
   * deleteRecursively creates a fresh visitor for each call because the collected lists are never
   * cleared.
   */
  private void delete(boolean contentsOnly) {
    Util.walkFileTree(root, this);
    files.stream().parallel().forEach(file -> {
      Long size = null;
      try {
        // Size must be read before deletion. An event is posted only when the size was known
        // and the file is gone.
        size = Files.size(file);
      } catch (IOException ignored) {
      }
      if (temporarilyUnlockParentAndDeleteFile(file) && size != null) {
        DataEvent.postDeleted(file.toUri(), size);
      }
    });
    // Directories are deleted only after all files, in the bottom-up order collected by the walk.
    if (!contentsOnly) {
      directories.forEach(dir -> temporarilyUnlockParentAndDeleteFile(dir));
    }
    if (!problems.isEmpty()) {
      logger.warn(String.format("could not delete directory: %s", root));
      problems.forEach(problem -> logger.warn(String.format("remaining file: %s", problem)));
    }
  }

  /**
   * contentsOnly true removes files only and leaves subdirectories; false removes subdirectories
   * too; dir itself remains in both cases.
   */
  public static void deleteRecursively(Path dir, boolean contentsOnly) {
    new RecursiveDeletion(dir).delete(contentsOnly);
  }

}
