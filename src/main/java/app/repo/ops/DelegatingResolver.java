/*
 * Adapter whose createManager forwards the revision editor to the owning CommitOperation's
 * createReplayEditor and returns its result unchanged.
 */
package app.repo.ops;

import app.repo.tree.ManagerFactory;
import app.repo.tree.ReplayEditor;
import app.git.attributes.RevisionEditor;
import app.errors.RepoException;

/**
 * Manager factory that delegates to the owning commit operation.
 *
 */
class DelegatingResolver implements ManagerFactory
{
    final CommitOperation owner;

    DelegatingResolver(CommitOperation owner)
    {
        this.owner = owner;
    }

    @Override
    public ReplayEditor createManager(RevisionEditor e)
            throws RepoException
    {
        return owner.createReplayEditor(e);
    }
}
