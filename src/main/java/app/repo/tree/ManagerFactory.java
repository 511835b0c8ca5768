package app.repo.tree;

import app.git.attributes.RevisionEditor;
import app.errors.RepoException;

/**
 * Factory class to create properties manager
 */
public interface ManagerFactory {
    /**
     * Create properties manager
     */
    ReplayEditor createManager(RevisionEditor doc) throws RepoException;
}
