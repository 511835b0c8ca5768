package app.repo.ops;

import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Adjusts the session a commit goes through: turned off (false) while the commit runs and back on
 * (true) afterwards, for example the repository's hooks.
 */
public interface RepositoryListener {

    RepositoryListener DEFAULT = new NoopRepositoryListener();

    /**
     * An implementation should restore on true what it turned off on false.
     */
    void configure(SVNRepository repository, boolean enabled);
}
