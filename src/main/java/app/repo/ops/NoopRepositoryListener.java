/*
 * Implements RepositoryListener with a configure method that ignores both of its arguments.
 */
package app.repo.ops;

import org.tmatesoft.svn.core.io.SVNRepository;

class NoopRepositoryListener implements RepositoryListener {

    public void configure(SVNRepository repository, boolean enabled) {
        // does nothing
    }

}
