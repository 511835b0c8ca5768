/*
 * Holds the largest depth and cost found for one commit while the history graph grows. It also
 * keeps a flag that is set once a path to the commit passes a node with entries in the owner's
 * link index. These values drive the three depth tests and computeRank, while findBestParent and
 * getFactor weigh the wrapped DiffNode's history paths against a ref entry.
 */
package org.tmatesoft.translator.suggest;

import app.repo.ops.ObjectRef;

import java.util.Iterator;
import java.util.Map;

import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;

class CommitNode {

    private final DiffNode source;
    private int depth;
    private int cost;
    private boolean hasMergeMessage;
    final HintRanker owner;

    CommitNode(HintRanker owner, DiffNode source) {
        this.owner = owner;
        this.source = source;
        this.depth = 0;
        this.cost = 0;
        this.hasMergeMessage = false;
    }

    /**
     * Keeps the maximum over every path seen, with a null parent counting as depth 0 and cost 0.
     * For example, a parent at depth 2 and cost 10 with a 4-node path gives depth at least 3 and
     * cost at least 14. Once the flag is true, it is never cleared.
     */
    private void updateFrom(CommitNode parent, CommitPath path) {
        int parentDepth = parent == null ? 0 : parent.depth;
        int parentCost = parent == null ? 0 : parent.cost;
        int childDepth = parentDepth + 1;
        this.depth = Math.max(this.depth, childDepth);
        int childCost = path.getNodes().size();
        this.cost = Math.max(this.cost, parentCost + childCost);
        if (parent != null && parent.hasMergeMessage) {
            this.hasMergeMessage = true;
        }
        if (!this.hasMergeMessage) {
            // The scan stops at the first node whose ref name has link-index entries.
            for (Iterator i = path.getNodes().iterator(); i.hasNext();) {
                DiffNode diffNode = (DiffNode) i.next();
                if (owner.linkIndex.getEntries(diffNode.getRefName()).isEmpty()) {
                    continue;
                }
                this.hasMergeMessage = true;
                break;
            }
        }
    }

    /**
     * The parent is found by the ref of the path's last node, so it is null when that commit is
     * not yet in the map.
     */
    void updateFromParent(CommitPath path, Map nodes) {
        DiffNode last = path.getLastNode();
        ObjectRef parentRef = last.getRefName();
        CommitNode parentNode = (CommitNode) nodes.get(parentRef);
        updateFrom(parentNode, path);
    }

    final boolean hasParentFor(RefEntry entry) {
        CommitPath parent = findBestParent(entry);
        return parent != null;
    }

    /**
     * Picks the history path whose candidate for this entry has the highest rating. Ties keep the
     * earlier path, and a rating not above ZERO never qualifies, so the result can be null.
     */
    private CommitPath findBestParent(RefEntry entry) {
        if (this.source.getHistory().isEmpty()) {
            return null;
        }
        CommitPath best = null;
        Rating bestRating = Rating.ZERO;
        for (Iterator i = this.source.getHistory().iterator(); i.hasNext();) {
            CommitPath path = (CommitPath) i.next();
            for (Iterator j = path.getBranchCandidates().iterator(); j.hasNext();) {
                BranchCandidate candidate = (BranchCandidate) j.next();
                if (candidate.getBranch().equals(entry)) {
                    if (candidate.getRating().getValue() > bestRating.getValue()) {
                        best = path;
                        bestRating = candidate.getRating();
                    }
                }
            }
        }
        return best;
    }

    /**
     * All three tests also require no flag and a cost under 1000; they differ only in the depth
     * limit of 1, 3 or 5.
     */
    final boolean isShallow() {
        return this.depth <= 1 && !this.hasMergeMessage
            && this.cost < 1000
            ;
    }

    final boolean isMediumDepth() {
        return this.depth <= 3 && !this.hasMergeMessage
            && this.cost < 1000
            ;
    }

    final boolean isDeep() {
        return this.depth <= 5 && !this.hasMergeMessage
            && this.cost < 1000
            ;
    }

    // Out-of-range scores are clamped and returned without applying the factor.
    final int computeRank(RefEntry entry) {
        // For cost 10, depth 2 and no flag, this gives 20 + 94 = 114. A factor of 1.2 then gives
        // 136, because the compound multiply truncates back to int.
        int result = this.cost * 2 + this.depth * 47 + (this.hasMergeMessage ? 157 : 0);
        if (result < 1) {
            return 1;
        } else if (result > 1024) {
            return 1024;
        }
        double factor = getFactor(entry);
        result *= factor;
        return result;
    }

    /**
     * Expects findBestParent to find a path for the entry, which hasParentFor reports. A path at
     * three-quarters shelf probability or more scales by 0.4, the path at index 0 by 1.2, and any
     * other path by 0.6.
     */
    final double getFactor(RefEntry entry) {
        CommitPath parent = findBestParent(entry);
        if (parent.getShelfProbability().getPercent() >= ShelfLevel.THREE_QUARTERS.getPercent()) {
            return 0.4f;
        } else if (parent.getIndex() == 0) {
            return 1.2f;
        } else {
            return 0.6f;
        }
    }

}
