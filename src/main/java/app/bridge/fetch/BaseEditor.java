/*
 * Shared base for editors that record, for each node, two commits: the one the branch points to
 * and the one its copy source points to. beginNode and beginNodeRevision both clear the state
 * first, then fill currentEntry from the node store and parentEntry from the log entry's copy
 * range. resolveEntry prefers the copy source. setLogEntry must be called before either begin
 * method, because entryFor reads the log entry directly.
 */
package app.bridge.fetch;

import app.errors.RepoException;
import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;
import app.soldevel.CommitInfo;
import app.soldevel.LogEntry;
import app.soldevel.NodeInfo;
import app.soldevel.RepoContext;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEditor
extends NoOpEditor
implements EntrySource
{

    protected final FileSink sink;
    protected final RepoContext repoAccess;
    protected final CommitInfo nodeStore;
    protected ObjectRef currentEntry;
    protected ObjectRef parentEntry;
    /**
     * A raw list that each begin call clears; children() returns this same list, so callers see
     * and can change its contents.
     */
    protected final List children;
    protected LogEntry logEntry;

    public BaseEditor (FileSink sink, RepoContext repoAccess, CommitInfo nodeStore) {
        this.sink = sink;
        this.repoAccess = repoAccess;
        this.nodeStore = nodeStore;
        this.children = new ArrayList();
        this.parentEntry = null;
        this.currentEntry = null;
    }

    public void setLogEntry (LogEntry newEntry) {
        logEntry = newEntry;
    }

    public ObjectRef currentEntry () {
        return currentEntry;
    }

    public ObjectRef parentEntry () {
        return parentEntry;
    }

    public List children () {
        return children;
    }

    @Override
    public void beginNodeRevision (Branch b, long rev) throws RepoException {
        resetEntries();
        currentEntry = revisionOf(b);
        parentEntry = entryFor(logEntry, b);
    }

    @Override
    public void beginNode (Branch b, String path, long rev) throws RepoException {
        resetEntries();
        currentEntry = revisionOf(b);
        parentEntry = entryFor(logEntry, b);
    }

    /**
     * Returns the copy-source commit when known, otherwise the branch's own commit, otherwise
     * null.
     */
    protected ObjectRef resolveEntry () {
        if (parentEntry != null) {
            return parentEntry;
        } else if (currentEntry != null) {
            return currentEntry;
        } else {
            return null;
        }
    }

    /**
     * Looks up the node info recorded for the branch path in the log entry's context. No info
     * gives null; otherwise the copy-from URL and revision are resolved to a commit.
     */
    protected ObjectRef entryFor (LogEntry entry, Branch b) throws RepoException {
        NodeInfo info = entry.getContext().getRange(b.getPath());
        if (info == null) {
            return null;
        } else {
            return lookupRevision(info.getCopyFrom(), info.getCopyRev());
        }
    }

    protected ObjectRef revisionOf (Branch b) throws RepoException {
        // Uses the commit at or after the node store's last fetched revision, not the revision of
        // the node being edited.
        return nodeStore.getRevisionInfo(b.toRef()).getCommitAtOrAfter(nodeStore.getLastFetchedRevision());
    }

    protected void resetEntries () {
        currentEntry = null;
        parentEntry = null;
        children.clear();
    }

    private ObjectRef lookupRevision (String url, long rev) throws RepoException {
        if (url == null) {
            return null;
        }
        // A copy source that matches no configured branch spec yields null rather than an error.
        Branch b2 = nodeStore.getRemoteConfig().getBranchConfig().findSpecForRef(url);
        if (b2 == null) {
            return null;
        } else {
            return nodeStore.getRevisionInfo(b2.toRef()).getCommitAtOrAfter(rev);
        }
    }
}
