/*
 * A commit vertex identified only by its ObjectRef. Its parent list is filled either at once from
 * a parsed RevCommit, or on first access through the owning CommitNodeCache. Equality and hashing
 * use the id alone, so separate node objects for one commit match in sets, lists and map keys.
 * parentCount, getParent and isMerge all go through getParents, so any of them can trigger the
 * repository load.
 */
package app.history.graph;

import app.repo.ops.ObjectRef;
import app.errors.RepoException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitNode {
    private final ObjectRef commitId;
    private List parents;
    private CommitNodeCache nodes;

    CommitNode(CommitNodeCache cache, ObjectRef commitId) {
        nodes = cache;
        this.commitId = commitId;
        // null marks parents that are not yet loaded; getParents fills the field on first use.
        parents = null;
    }

    CommitNode(CommitNodeCache cache, RevCommit commit) {
        nodes = cache;
        commitId = ObjectRef.wrap(commit.copy());
        // Parents parsed here are new nodes built directly, not taken from the cache; equality by
        // id keeps comparisons with cached nodes working.
        parents = parseParents(commit);
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final CommitNode that = (CommitNode) o;

        if (commitId != null ? !commitId.equals(that.commitId) : that.commitId != null)
            return false;

        return true;
    }

    public int hashCode() {
        return commitId != null ? commitId.hashCode() : 0;
    }

    public String toString() {
        return commitId.toString();
    }

    public ObjectRef getCommitId() {
        return commitId;
    }

    public List getParents() throws RepoException {
        if (parents == null)
            parents = loadParents();

        return parents;
    }

    public int parentCount() throws RepoException {
        return getParents().size();
    }

    public CommitNode getParent(int i) throws RepoException {
        // An index past the end gives null rather than an exception; e.g. getParent(0) on a root
        // commit returns null.
        if (i >= parentCount())
            return null;
        return (CommitNode) getParents().get(i);
    }

    public List parseParents(RevCommit commit) {
        List parents = new ArrayList(commit.getParentCount());
        if (commit.getParentCount() > 0) {
            RevCommit arr$[] = commit.getParents();
            int len$ = arr$.length;
            for (int i$ = 0; i$ < len$; i$++) {
                RevCommit parent = arr$[i$];
                parents.add(new CommitNode(nodes, ObjectRef.fromNonZero(parent.copy())));
            }
        }
        return parents;
    }

    public boolean isMerge() throws RepoException {
        return parentCount() > 1;
    }

    private List loadParents()
            throws RepoException {
        return nodes.getParentNodes(getCommitId());
    }
}
