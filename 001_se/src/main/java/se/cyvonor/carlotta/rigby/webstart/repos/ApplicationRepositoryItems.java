/*
 * Carries the result of ApplicationRepository.composeResources: the chosen runtime executable path
 * as a string, the copied icon items, and the jars paired with their signatures.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.util.List;

public class ApplicationRepositoryItems {

  private final String runtimeExecutable;
  private final List<RepositoryItem> icons;
  private final List<JarAndSignature> jars;

  public ApplicationRepositoryItems(String runtimeExecutable, List<RepositoryItem> icons, List<JarAndSignature> jars) {
    this.runtimeExecutable = runtimeExecutable;
    this.icons = icons;
    this.jars = jars;
  }

  public String getRuntimeExecutable() {
    return runtimeExecutable;
  }

  public List<RepositoryItem> getIcons() {
    return icons;
  }

  public List<JarAndSignature> getJars() {
    return jars;
  }
}
