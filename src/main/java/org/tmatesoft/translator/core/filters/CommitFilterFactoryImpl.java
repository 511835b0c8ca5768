package org.tmatesoft.translator.core.filters;

import java.util.List;
import java.util.Set;

import app.soldevel.Check;
import org.tmatesoft.translator.b.selection.AbstractTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.change.CachingNodeResolver;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;

/**
 * Matches only a commit with exactly one branch ref, one outgoing path, one parent reached by one
 * path, and one plain branch ref on that parent; every other shape yields null.
 */
public class CommitFilterFactoryImpl implements CommitFilterFactory {

    public TailNode createNode(AbstractTailNode commit, GraphQuery context, CachingNodeResolver syncOptions) {

        // Commits with several branch refs or outgoing paths are not matched.
        if (commit.getBranches().size() != 1 || commit.getParentList().size() != 1) {
            return null;
        }

        // A single tag or shelf ref disqualifies the whole commit.
        for (RefEntry ref : (Set<RefEntry>) commit.getBranchesOfType()) {
            if (ref.isTag() || ref.isShelf()) {
                return null;
            }
        }

        List<DiffNode> parents = commit.getChildNodes();
        // After the path checks a single parent is required; any other count fails the check.
        Check.checkWithMessage(parents.size() == 1, "Unexpected count of parents " + parents.size() + " for commit " + commit.getNodeName());
        DiffNode parent = parents.get(0);

        if (parent.getRelated().size() != 1) {
            return null;
        }

        Set<RefEntry> parentRefs = context.getForwardIndex().getEntries(parent.getRefName());
        // The parent must be reachable through exactly one branch ref, otherwise the ref to return
        // is ambiguous.
        if (parentRefs.size() != 1) {
            return null;
        }

        RefEntry parentRef = parentRefs.iterator().next();
        if (!parentRef.isBranch()) {
            return null;
        }

        return new TailNode(commit, parentRef, parent);
    }

}
