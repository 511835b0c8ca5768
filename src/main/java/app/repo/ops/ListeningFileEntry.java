/*
 * Node entry that wraps the inherited open step in the owning CommitOperation's commit callbacks,
 * keyed by this entry's path.
 */
package app.repo.ops;

import java.io.IOException;

import org.tmatesoft.svn.core.SVNException;

import app.soldevel.NodeInfo;
import app.bridge.fetch.DeltaEditor;
import app.errors.RepoException;

/**
 * File entry that calls notifier about emitted events.
 *
 */
class ListeningFileEntry extends NodeInfo
{
    final CommitOperation owner;

    ListeningFileEntry(
            CommitOperation owner, String path, long sourceRev, char action,
            boolean dir)
    {
        super(path, sourceRev, action, dir);
        this.owner = owner;
    }

    @Override
    public void applyOpen(DeltaEditor editor, long rev)
            throws RepoException, IOException, SVNException
    {
        // beforeOpen runs before the inherited applyOpen and afterOpen runs after it. If applyOpen
        // throws, afterOpen is skipped.
        owner.commitCallbacks.beforeOpen(editor, getPath());
        super.applyOpen(editor, rev);
        owner.commitCallbacks.afterOpen(editor, getPath());
    }
}
