/*
 * Keeps one directory per application under apps, named by the decimal hash code of the
 * Application, and indexes them by application id. applicationMap scans these directories, trashes
 * any whose app.xml is missing, tampered or stored under a name that does not match its hash, then
 * empties the trash, so every index build also cleans up. save writes a version, deletes other
 * versions with the same id, and passes every remaining application to the root repository's
 * purge.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.net.URI;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.cyvonor.carlotta.rigby.webstart.Instance;
import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.io.Data;

public class ApplicationsRepository extends RootAwareRepository<RootRepository> {

  public ApplicationsRepository(RootRepository parent) {
    super(parent, "apps");
  }

  /**
   * Builds the handle for the directory named by appDirName, so applications with equal hash codes
   * share one directory.
   */
  public ApplicationRepository createAppDirIfMissing(Application app) {
    return new ApplicationRepository(appDirName(app), this);
  }

  private ApplicationRepository of(String name) {
    return new ApplicationRepository(name, this);
  }

  /**
   * Empty for a null app or when the hash-named directory is absent or fails the tamper check.
   */
  public Optional<ApplicationRepository> getExistingAppDir(Application app) {
    return Optional.ofNullable(app)
            .map(ApplicationsRepository::appDirName)
            .map(this::item)
            .filter(RepositoryItem::existsAndIsUntamperedWith)
            .map(RepositoryItem::getName)
            .map(this::of);
  }

  public void delete(Application app) {
    getExistingAppDir(app).ifPresent(this::moveToTrash);
  }

  public Stream<Instance> applicationInstances(Application app) {
    return getExistingAppDir(app)
      .map(ApplicationRepository::currentInstances)
      .orElseGet(Stream::empty);
  }

  /**
   * Finds a directory whose name is exactly the decimal form of key, e.g. -42 matches the
   * directory made for an application with hash code -42.
   */
  public Optional<ApplicationRepository> lookup(int key) {
    String stringKey = String.valueOf(key);
    return list().map(RepositoryItem::getName).filter(stringKey::equals).findFirst().map(this::of);
  }

  public Map<URI, NavigableMap<FileTime, List<Application>>> applicationMap() {
    // Inner maps sort modification times newest first, so iterating an id's versions visits the
    // most recently modified directory first.
    Map<URI, NavigableMap<FileTime, List<Application>>> result = new TreeMap<>(APP_COMPARATOR);
    list()
            .filter(RepositoryItem::isVisibleDirectory)
            .map(RepositoryItem::asRepository)
            .map(repo -> repo.item("app.xml"))
            .forEach(appXml -> {
              if(appXml.existsAndIsUntamperedWith()) {
                Application app = Application.fromDocument(Data.readXml(appXml.toUri()));
                Optional<ApplicationRepository> appDir = getExistingAppDir(app);
                // Kept only when this directory is the one appDirName picks for the parsed
                // application; a copy under any other name is trashed.
                if (appDir.map(Repository::getAbsolutePath).filter(appXml.getRepository().getAbsolutePath()::equals).isPresent()) {
                  result.computeIfAbsent(app.getId(), key -> new TreeMap<>(Comparator.reverseOrder()))
                          .computeIfAbsent(appDir.get().getLastModifiedTime(), key -> new ArrayList<>())
                          .add(app);
                } else {
                  moveToTrash(appXml.getRepository());
                }
              } else {
                moveToTrash(appXml.getRepository());
              }
            });
    // Everything trashed during the scan is removed here, so each caller of applicationMap deletes
    // stale directories as a side effect.
    getRootRepository().emptyTrash();
    return result;
  }

  /**
   * Rebuilds the whole index, with its cleanup, on every call; returns the id's versions newest
   * first, or an empty list for a null or unknown id.
   */
  public List<Application> getMatchingApplications(URI id) {
    Map<URI, NavigableMap<FileTime, List<Application>>> applicationMap = applicationMap();
    return Optional.ofNullable(id)
            .map(applicationMap::get)
            .map(Map::values)
            .map(Collection::stream)
            .orElseGet(Stream::empty)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
  }

  public void save(Application app, Instance instance) {
    ApplicationRepository appDir = createAppDirIfMissing(app);
    // app.xml must be written before applicationMap runs, otherwise the new directory would have
    // no app.xml there and be trashed.
    app.write(appDir.xml()::write);
    if (instance != null) {
      appDir.write(instance);
    }

    // Versions with the same id but a different hash are deleted; the saved one stays because its
    // hash matches.
    int appHash = app.hashCode();

    Map<URI, NavigableMap<FileTime, List<Application>>> applicationMap = applicationMap();
    Map<FileTime, List<Application>> currentAppEntry = applicationMap.get(app.getId());
    Optional.ofNullable(currentAppEntry)
            .map(Map::values)
            .map(Collection::stream)
            .orElseGet(Stream::empty)
            .flatMap(Collection::stream)
            .filter(a -> appHash != a.hashCode())
            .forEach(this::delete);

    // The id's entry is replaced by this application alone, so the in-use list sent to purge
    // leaves out the deleted versions.
    NavigableMap<FileTime, List<Application>> currentMap = new TreeMap<>();
    currentMap.put(appDir.getLastModifiedTime(), List.of(app));
    applicationMap.put(app.getId(), currentMap);

    List<Application> applicationsInUse = applicationMap
            .values()
            .stream()
            .map(Map::values)
            .flatMap(Collection::stream)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    getRootRepository().purge(applicationsInUse);
  }

  /**
   * Uses %d on hashCode, so a negative hash gives a name like -42, which lookup(int) can find.
   */
  public static String appDirName(Application app) {
    return String.format("%d", app.hashCode());
  }
}
