/*
 * Keeps a single SVNRepository, opened lazily from the commit info's uncached repository. It is
 * pointed at the requested location on every lookup, so callers share one session.
 */
package app.git.attributes;

import app.soldevel.CommitInfo;
import app.repo.ops.SvnUrl;

import app.errors.RepoException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

class RepositoryHolder {
    private final CommitInfo pool;
    private SVNRepository repository;

    public RepositoryHolder(CommitInfo pool) {
        this.pool = pool;
    }


    public SVNRepository getRepository(SvnUrl location) throws RepoException {
        if (repository == null) {
            repository = openRepository();
        }
        // The location is reset on every call, cached session included, so each caller gets the
        // repository pointed at its own URL.
        setLocation(repository, location);
        return repository;
    }

    private static void setLocation(SVNRepository repo, SvnUrl url) throws RepoException {
        try {
            // The false argument keeps the session rather than forcing a reconnect; any
            // SVNException is rethrown wrapped as a RepoException.
            repo.setLocation(url.getUrl(), false);
        } catch (SVNException e) {
            throw RepoException.wrap(e);
        }
    }

    private SVNRepository openRepository() {
        return pool.getUncachedRepository();
    }


    public void close() {
        // Nothing is closed when no repository was ever opened.
        if (repository != null) {
            repository.closeSession();
        }
    }
}
