/*
 * Pairs a jar copied into an application directory with the signature bytes declared on its
 * resource, as collected by ApplicationRepository.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

public class JarAndSignature {

  private final RepositoryItem repositoryItem;
  private final byte[] signature;

  public JarAndSignature(RepositoryItem repositoryItem, byte[] signature) {
    this.repositoryItem = repositoryItem;
    this.signature = signature;
  }

  public RepositoryItem getRepositoryItem() {
    return repositoryItem;
  }

  public byte[] getSignature() {
    return signature;
  }
}
