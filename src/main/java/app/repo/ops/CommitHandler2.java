/*
 * Adapter that hands each submodule reinit callback to SubmoduleInitTask.initSubmodule, together
 * with the progress monitor and branch ref fixed at construction.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.ExternalDefinition;
import app.soldevel.RefName;
import app.errors.RepoException;

/**
 * Forwards submodule callbacks to the owning task.
 *
 */
class CommitHandler2 implements SubmoduleReinitHandler
{
    final ProgressMonitor listener;
    final RefName branchRef;
    final SubmoduleInitTask outer;

    CommitHandler2(SubmoduleInitTask owner, ProgressMonitor listener,
            RefName branchRef)
    {
        outer = owner;
        this.listener = listener;
        this.branchRef = branchRef;
    }

    public void handle(
            SubmoduleStatus status, ExternalDefinition def, SvnUrl url)
            throws RepoException
    {
        // status must be non-null; def and url are passed through unchecked.
        Check.requireNonNull(status);

        outer.initSubmodule(status, def, listener, branchRef, url);
    }
}
