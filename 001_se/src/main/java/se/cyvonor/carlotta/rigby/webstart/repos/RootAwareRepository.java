/*
 * A Repository that also keeps a RootRepository. The root is given directly, taken from a parent
 * of the same kind, or is the parent itself, so moveToTrash at any depth is passed on to that
 * root.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

public class RootAwareRepository<T extends Repository> extends Repository {

    private final RootRepository rootRepository;

    public RootAwareRepository(Repository parent, RootRepository rootRepository, String name) {
        super(parent, name);
        this.rootRepository = rootRepository;
    }

    /**
     * The root is inherited, so the whole chain of nested stores shares one root.
     */
    public RootAwareRepository(RootAwareRepository parent, String name) {
        super(parent, name);
        this.rootRepository = parent.getRootRepository();
    }

    public RootAwareRepository(RootRepository parent, String name) {
        super(parent, name);
        this.rootRepository = parent;
    }

    public RootRepository getRootRepository() {
        return this.rootRepository;
    }

    public void moveToTrash(Repository repo) {
        this.rootRepository.moveToTrash(repo);
    }

}
