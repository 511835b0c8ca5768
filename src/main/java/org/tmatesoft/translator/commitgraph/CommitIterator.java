/*
 * Yields unpushed commits first, then boundary commits, from one CommitGraphWalk that it switches
 * from the pushable mode to the boundary mode when the first is exhausted. It holds the loader,
 * filters, snapshots and diff that the walk and MarkFilter read through their owner field. Call
 * dispose when done.
 */
package org.tmatesoft.translator.commitgraph;

import app.soldevel.Check;
import app.soldevel.RepoContext;

import java.io.IOException;
import java.util.List;

public class CommitIterator {

    // Fields
    final CommitLoader loader;
    final List filters;

    final RefSnapshot targetSnapshot;
    final RefSnapshot sourceSnapshot;
    final ReferenceDiff diff;

    private CommitGraphWalk pushWalk;
    private CommitGraphWalk boundaryWalk;

    // Constructor
    public CommitIterator(RepoContext repo, CommitLoader loader, List filters, RefSnapshot targetSnapshot, RefSnapshot sourceSnapshot, ReferenceDiff diff) throws IOException {
        this.loader = loader;
        this.filters = filters;
        this.targetSnapshot = targetSnapshot;
        this.sourceSnapshot = sourceSnapshot;
        this.diff = diff;

        // The walk is configured here, so start and stop refs are resolved at construction and an
        // IOException can come from the constructor.
        this.pushWalk = new CommitGraphWalk(this, repo).switchWalkType(WalkType.PUSHABLE_COMMITS_WALK);
        this.boundaryWalk = null;
    }

    // Public methods
    public CommitNodeBuilder next() throws IOException {
        if (pushWalk != null) {
            CommitNodeBuilder nextNode = pushWalk.next();
            if (nextNode != null) {
                return nextNode;
            }

            // switchWalkType returns the same object; clearing pushWalk makes this branch run only
            // once.
            boundaryWalk = pushWalk.switchWalkType(WalkType.BOUNDARY_COMMITS_WALK);
            pushWalk = null;
        }

        CommitNodeBuilder nextNode = boundaryWalk.next();
        if (nextNode != null) {
            return nextNode;
        }

        // If the boundary walk ended with boundary commits still in the map, it is rebuilt from
        // them once more and must then yield a commit; otherwise the traversal fails and lists the
        // leftover ids.
        if (boundaryWalk.hasBoundaryCommits()) {
            boundaryWalk = boundaryWalk.switchWalkType(WalkType.BOUNDARY_COMMITS_WALK);
            nextNode = boundaryWalk.next();
            Check.requireNonNullMsg(nextNode, "Failed to traverse boundary commits: " + boundaryWalk.boundaryCommits.keySet());
        }

        return nextNode;
    }

    public void dispose() {
        if (pushWalk != null) {
            pushWalk.dispose();
        }
        // The identity test keeps a walk held in both fields from being disposed twice.
        if (boundaryWalk != null && boundaryWalk != pushWalk) {
            boundaryWalk.dispose();
        }
    }

}
