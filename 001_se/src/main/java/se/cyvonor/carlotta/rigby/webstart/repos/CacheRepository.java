/*
 * Stores downloaded resources in the cache directory under file names derived from their URIs,
 * downloading on demand. purgeCache builds the set of names still in use, from the jars and icons
 * of the given applications plus one entry per stable include, and passes it to
 * deleteObsoleteFiles.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;

public class CacheRepository extends RootAwareRepository {

  private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

  public CacheRepository(RootRepository rootRepository) {
    super(rootRepository, "cache");
  }

  public RepositoryItem getLocalResource(Resource resource) {
    String resourceName = uriToFileName(resource.getUri());
    return item(resourceName);
  }

  /**
   * Downloads only when the local file is missing or fails the tamper check; the same local item
   * is returned either way.
   */
  public RepositoryItem getResource(Resource resource) {
    RepositoryItem item = getLocalResource(resource);
    if(!item.existsAndIsUntamperedWith()) {
      item.download(resource);
    }
    return item;
  }

  private static Stream<Resource> getJarAndIconResources(Application app) {
    return Stream.of(app.getJars(), app.getIcons()).flatMap(Collection::stream);
  }

  /**
   * Splits on hyphens and calls the include stable when its last part is a dotted number:
   * base-1.2.3 is stable, base-1.2-SNAPSHOT is not. An include of hyphens only splits into nothing
   * and counts as unstable.
   */
  private static boolean isStable(String include) {
    List<String> parts = Optional.of("\\-").map(include::split).map(Stream::of).orElseGet(Stream::empty).filter(Objects::nonNull).collect(Collectors.toList());
    if (parts.isEmpty()) {
      return false;
    } else {
      return VERSION_PATTERN.matcher(parts.get(parts.size() - 1)).matches();
    }
  }

  public void purgeCache(List<Application> applicationsInUse) {
    // The LinkedHashSet collapses names shared by several applications into one entry.
    Set<String> jarsAndIconsCurrentlyInUse = applicationsInUse.stream()
            .flatMap(CacheRepository::getJarAndIconResources)
            .map(Resource::getUri)
            .map(Repository::uriToFileName)
            .collect(Collectors.toCollection(LinkedHashSet::new));

    // Only stable includes are added, each as the cache name of the URI formed by appending the
    // application name constant as a last path segment.
    applicationsInUse.stream()
            .map(Application::getIncludes)
            .flatMap(Collection::stream)
            .filter(CacheRepository::isStable)
            .map(include -> String.format("%s/%s", include, CARLOTTA_APPLICATION_NAME))
            .map(URI::create)
            .map(Repository::uriToFileName)
            .forEach(jarsAndIconsCurrentlyInUse::add);

    deleteObsoleteFiles(jarsAndIconsCurrentlyInUse);
  }
}
