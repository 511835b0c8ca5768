/*
 * Rates a tail node by the kind of its primary branch. apply adds a candidate for each of the
 * node's branches with the rating from kindFor. score returns that same rating only when the
 * primary branch is among those branches.
 */
package org.tmatesoft.translator.core.listeners;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;

public class ConditionScorer implements ChangeHandler {

    public void apply(MutableTailNode node, GraphQuery graph) {
        Set branches = node.getBranchesOfType(new RefType[0]);
        Iterator iterator = branches.iterator();
        while (iterator.hasNext()) {
            RefEntry current = (RefEntry) iterator.next();
            DiffNode diffNode = node.getNode();
            Rating rating = kindFor(diffNode, current);
            if (rating == null) {
                continue;
            }
            BranchCandidate candidate = BranchCandidate.create(current, rating);
            node.addCandidate(candidate);
        }
    }

    public Rating score(TailNode node, TailNodeSource source) {
        Set branches = node.getBranchesOfType(new RefType[0]);
        RefEntry branch = node.getPrimaryBranch();
        if (branches.contains(branch)) {
            return kindFor(node.getNode(), branch);
        }
        return Rating.ZERO;
    }

    /**
     * Shelf and branch entries get CREATION_RATING; any other entry is rated by the shape of the
     * diff node.
     */
    private Rating kindFor(DiffNode diffNode, RefEntry entry) {
        Rating result = null;
        boolean shelf = entry.isShelf();
        boolean branch = entry.isBranch();
        boolean creation = shelf || branch;
        if (!creation) {
            result = valueKind(diffNode);
        } else {
            result = Rating.CREATION_RATING;
        }
        return result;
    }

    /**
     * History is copied into a HashSet, so the comparison is by elements, regardless of order or
     * duplicates. Example: related {a,b} with history [b,a,a] gives SAME_RATING, related {a} with
     * history [a,b] gives PARENT_RATING, and empty related gives ROOT_RATING whatever the history.
     */
    private Rating valueKind(DiffNode diffNode) {
        Set forward = diffNode.getRelated();
        Set backward = new HashSet(diffNode.getHistory());
        if (forward.isEmpty()) {
            return Rating.ROOT_RATING;
        }
        if (forward.equals(backward)) {
            return Rating.SAME_RATING;
        }
        return Rating.PARENT_RATING;
    }

}
