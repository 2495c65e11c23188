/*
 * Manages one application's directory under the apps repository: reading its app.xml, recording
 * running instances as info files, and assembling what is needed to launch it. composeResources
 * drives the launch path. Icons and jars are fetched through the root repository's cache and
 * copied into per-type subdirectories here, a runtime executable for the current platform is
 * chosen, and stale jar and icon files are removed. The current platform is resolved once into a
 * static field shared by every instance, and it filters icons, jars and runtimes alike.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.Instance;
import se.cyvonor.carlotta.rigby.webstart.Platform;
import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.CarlottaRuntimeResource;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.exceptions.MissingRuntimeException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.ResourceNotFoundException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.ServerNotAvailableException;
import se.cyvonor.carlotta.rigby.webstart.io.Data;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;

public class ApplicationRepository extends RootAwareRepository<ApplicationsRepository> {

  /**
   * Matches info.xml and info-<digits>.xml, e.g. info-1234.xml as written by write for pid 1234.
   */
  private static final Pattern INFO_PATTERN = Pattern.compile("info(-\\d+)?\\.xml");
  /**
   * Set lazily by getCurrentPlatform and shared by all instances; null until the first call.
   */
  private static Platform currentPlatform;
  private final Logger logger = LoggerFactory.getLogger(getClass());

  public ApplicationRepository(String name, ApplicationsRepository parent) {
    super(parent, name);
  }

  /**
   * Yields empty when app.xml is absent or fails the tamper check, so such a directory reads as
   * having no application instead of being parsed.
   */
  public Optional<Application> read() {
    return Optional.of("app.xml")
            .map(this::item)
            .filter(RepositoryItem::existsAndIsUntamperedWith)
            .map(RepositoryItem::toUri)
            .filter(Objects::nonNull)
            .map(Data::readXml)
            .map(Application::fromDocument);
  }

  public RepositoryItem xml() {
    return item("app.xml");
  }

  public void write(Instance instance) {
    // One file per process id, so several running instances of the same application each keep
    // their own record.
    String name = String.format("info-%d.xml", instance.getPid());
    instance.write(item(name)::write);
  }

  public RepositoryItem jar() {
    return item("jar");
  }

  private RepositoryItem getResourceViaCache(Resource resource) {
    return getRootRepository().getCache().getResource(resource);
  }

  /**
   * Goes through the cache first, which downloads when the cached copy is missing or tampered,
   * then copies into a subdirectory named after the resource type, under the cached file's name;
   * an existing untampered copy is reused as is.
   */
  private RepositoryItem copyResourceIfMissing(Resource resource) {
    RepositoryItem cachedItem = getResourceViaCache(resource);
    Repository typeRepository = item(resource.getType()).asRepository();
    String name = cachedItem.getName();
    RepositoryItem targetItem = typeRepository.item(name);
    if (!targetItem.existsAndIsUntamperedWith()) {
      RepositoryItem.copy(cachedItem, targetItem);
    }
    return targetItem;
  }

  /**
   * A null resource, an unreachable server or a missing resource gives empty silently; any other
   * failure is logged and also gives empty, so one bad icon does not abort the icon lookup.
   */
  private Optional<RepositoryItem> getOptionalResource(Resource resource) {
    try {
      return Optional.ofNullable(resource).map(this::getResourceViaCache);
    } catch (ServerNotAvailableException | ResourceNotFoundException ex) {
      return Optional.empty();
    } catch (Exception ex) {
      logger.warn(String.format("could not load optional resource %s: %s", resource.getUri(), ex.getMessage()));
      return Optional.empty();
    }
  }

  /**
   * Picks the largest loaded icon by pixel area, e.g. 64x64 (4096) wins over 32x32 (1024); when no
   * icon for this platform can be loaded, the default image is returned.
   */
  public Image getImageIcon(List<Resource> icons) {
    return icons
            .parallelStream()
            .filter(ApplicationRepository::matchingPlatform)
            .map(this::getOptionalResource)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(RepositoryItem::readAll)
            .map(ByteArrayInputStream::new)
            .map(Image::new)
            .max(Comparator.comparing(image -> image.getHeight() * image.getWidth()))
            .orElseGet(WebstartApplication::getDefaultImage);
  }

  /**
   * Returns null for an invalid instance after deleting its info file, so stale records are
   * cleaned up as a side effect of listing.
   */
  private Instance validateInstance(RepositoryItem item) {
    Instance instance = Instance.fromURI(item.toUri());
    if (instance.isValid()) {
      return instance;
    } else {
      item.deleteNoThrow();
    }
    return null;
  }

  /**
   * Lists this directory's info files as valid instances, newest recorded start time first;
   * invalid records are deleted while the stream runs, so consuming it has side effects.
   */
  public Stream<Instance> currentInstances() {
    // One matcher is reset for each item rather than creating a new one per name.
    Matcher infoMatcher = INFO_PATTERN.matcher("");
    return list()
            .filter(item -> infoMatcher.reset(item.getName()).matches())
            .map(this::validateInstance)
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(Instance::getRecordedStartTime).reversed());
  }

  /**
   * Copies each platform-matching jar into the jar subdirectory and pairs it with the signature
   * declared on its resource.
   */
  private List<JarAndSignature> getJarItems(Application app) {
    return app.getJars()
            .stream()
            .parallel()
            .filter(ApplicationRepository::matchingPlatform)
            .map(jarResource -> new JarAndSignature(copyResourceIfMissing(jarResource), jarResource.getSignature()))
            .collect(Collectors.toList());
  }

  /**
   * The runtime checks come before any jar is copied, so a launch that fails for a missing runtime
   * does not fetch the jars; icons are copied before the check, though.
   */
  public ApplicationRepositoryItems composeResources(Application app) {
    List<RepositoryItem> iconItems = app.getIcons()
            .stream()
            .parallel()
            .filter(ApplicationRepository::matchingPlatform)
            .map(this::copyResourceIfMissing)
            .collect(Collectors.toList());

    List<CarlottaRuntimeResource> listedRuntimes = app.getCarlottaRuntimes()
            .stream()
            .filter(ApplicationRepository::matchingPlatform)
            .collect(Collectors.toList());
    // Null results from the root repository are dropped, and the listed order is kept.
    List<Path> availableRuntimePaths =
            listedRuntimes.stream()
                    .map(getRootRepository()::getCarlottaRuntimeExecutable)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

    // With nothing usable, the error tells apart an application that lists no runtime for this
    // platform from one whose listed runtimes are not available.
    if (availableRuntimePaths.isEmpty()) {
      if (listedRuntimes.isEmpty()) {
        throw new LaunchException(String.format("no listed runtimes for platform=%s", getCurrentPlatform()));
      } else {
        // The last listed runtime is reported, named by the first element of its executable path,
        // e.g. jre-17/bin/java gives jre-17; the raw string is used when that step yields nothing.
        String preferredRuntime = listedRuntimes.get(listedRuntimes.size() - 1).getExecutable();
        String runtimeName = Optional.of(preferredRuntime)
                .map(executable -> Path.of(executable))
                .map(runtimePath -> runtimePath.getNameCount() > 0 ? runtimePath.getName(0) : null)
                .map(Path::getFileName)
                .map(Object::toString)
                .orElse(preferredRuntime);
        throw new MissingRuntimeException(runtimeName);
      }
    }

    List<JarAndSignature> jarAndSignatureItems = getJarItems(app);

    // The last available runtime in listed order is used, matching the preference applied in the
    // error case.
    Path executablePath = availableRuntimePaths.get(availableRuntimePaths.size() - 1);
    // On macOS the executable is reached through a link in this directory named after the
    // application id, and the link path is what gets returned.
    if (Platform.MACOS.equals(getCurrentPlatform())) {
      String appName = Util.composeAppName(app.getId());
      RepositoryItem javaAlias = item(appName);
      RepositoryItem.createLink(javaAlias, executablePath);
      executablePath = javaAlias.toPath();
    }

    RepositoryItem jarDirItem = jar();
    List<RepositoryItem> jarItems = jarAndSignatureItems.stream()
            .map(JarAndSignature::getRepositoryItem)
            .collect(Collectors.toList());
    // Removes jar files not in the current list; if that fails, the whole jar directory is moved
    // to trash and the jars are copied into it again, so the returned items point at fresh copies.
    if (!jarDirItem.deleteObsoleteFiles(jarItems)) {
      logger.warn(String.format("could not delete all obsolete file in %s, trashing entire directory", jarDirItem));
      moveToTrash(jarDirItem.asRepository());
      getJarItems(app);
    }

    // Stale icons are pruned without the trash fallback used for jars.
    item("icon").deleteObsoleteFiles(iconItems);

    return new ApplicationRepositoryItems(executablePath.toString(), iconItems, jarAndSignatureItems);
  }

  /**
   * Case-insensitive enum lookup, e.g. macos gives MACOS; null or an unknown name gives null, so
   * the caller falls back to deduction.
   */
  private static Platform parse(String s) {
    if(s == null) {
      return null;
    }
    try {
      return Platform.valueOf(s.toUpperCase());
    } catch (IllegalArgumentException iaEx) {
      return null;
    }
  }

  /**
   * Any os.name containing mac maps to MACOS; every other system is treated as WINDOWS.
   */
  private static Platform deducePlatform() {
    return System.getProperty("os.name").toLowerCase().contains("mac") ? Platform.MACOS : Platform.WINDOWS;
  }

  /**
   * Synchronized so that the parallel streams calling matchingPlatform resolve the platform once;
   * the system property, when set to a valid name, overrides detection.
   */
  public synchronized static Platform getCurrentPlatform() {
    if (currentPlatform == null) {
      currentPlatform =
          Optional.of("se.cyvonor.carlotta.rigby.webstart.platform")
          .map(System::getProperty)
          .map(ApplicationRepository::parse)
          .orElseGet(ApplicationRepository::deducePlatform);
    }
    return currentPlatform;
  }

  /**
   * A resource with no platform list applies everywhere; otherwise the list must contain the
   * current platform's string form.
   */
  public static boolean matchingPlatform(Resource resource) {
    if (resource.getPlatforms() == null) {
      return true;
    } else {
      return resource.getPlatforms().contains(getCurrentPlatform().toString());
    }
  }
}
