/*
 * A cursor that follows first parents back from a start commit and yields each commit with no
 * revision-index entry. It stops at the first commit that has an entry, and instead of yielding
 * that commit it records it, with its entry, in the BranchSyncState.
 */
package app.soldevel;

import app.svn.log.CommitCursor;
import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitWalker implements CommitCursor {

    public static final Iterator EMPTY_ITERATOR = new Iterator() {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    };

    private final BranchSyncState source;
    private final RepoContext context;
    private RevCommit current;
    /**
     * current is the commit that advance has buffered and next has not yet consumed; parent is the
     * next commit to visit, and it becomes null once a root commit has been passed.
     */
    private RevCommit parent;

    public CommitWalker(BranchSyncState info, RepoContext repoContext, RevCommit commit) {
        this.source = info;
        this.context = repoContext;
        this.current = null;
        this.parent = commit;
    }

    public boolean hasNext() throws RepoException {
        return advance() != null;
    }

    public RevCommit next() throws RepoException {
        RevCommit revCommit = advance();
        if (revCommit != null) {
            current = null;
        }
        return revCommit;
    }

    private RevCommit advance() throws RepoException {
        if (current != null) {
            return current;
        }
        if (parent == null) {
            return null;
        }

        current = parent;

        // Only the first parent is followed, so commits reachable only through merge parents are
        // never visited.
        RevCommit nextParent = parent.getParentCount() == 0 ? null : parent.getParent(0);

        if (nextParent != null) {
            try {
                parent = context.parseCommit(ObjectRef.fromNonZero(nextParent));
            } catch (RepoException e) {
                // If the parent cannot be parsed, this call reports no next commit.
                return null;
            }
        } else {
            parent = null;
        }

        BranchLocator entry = context.getRevisionIndex().loadCommit(ObjectRef.fromNonZero(current));
        boolean reachable = (entry != null);

        if (reachable) {
            source.setMetadata(entry);
            source.setCommit(current);
            current = null;
            return null;
        } else {
            return current;
        }
    }
}
