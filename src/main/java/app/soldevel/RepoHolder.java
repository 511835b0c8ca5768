package app.soldevel;

/**
 * Holds an opened repository.
 */
public interface RepoHolder {

    /**
     * Returns the repository that this holder keeps open.
     */
    RepoContext getRepository();
}
