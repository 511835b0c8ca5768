/*
 * Rates tail nodes by how a branch reaches them along their parent paths, weighting the first path
 * apart from the rest. apply walks the paths with an index. For each path it turns the forward-
 * and backward-index entries of the path-specific diff node into scaled candidates and adds the
 * commit tree-path ref at RETURN_RATING. It then attaches a NeighborFeeder. score walks the paths
 * again, using weightFor, to rate the primary branch.
 */
package org.tmatesoft.translator.core.listeners;

import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;
import org.tmatesoft.translator.suggest.ShelfLevel;
import org.tmatesoft.translator.sync.RepositoryContext;

public class WeightScorer implements ChangeHandler {

    /**
     * Weight used for every parent path after the first.
     */
    private static final float HALF_WEIGHT = 0.5F;

    private final RepositoryContext analyzer;

    public WeightScorer(RepositoryContext analyzer) {
        this.analyzer = analyzer;
    }

    public void apply(MutableTailNode node, GraphQuery graph) {
        int index = 0;
        List parentNodes = node.getParentList();
        Iterator iterator = parentNodes.iterator();
        while (iterator.hasNext()) {
            CommitPath parentNode = (CommitPath) iterator.next();
            // The node is re-read on each pass, so withInfo is applied to the original node for
            // every path rather than to the previous path's result.
            DiffNode diffNode = node.getNode();
            diffNode = diffNode.withInfo(parentNode);

            // A path without a usable diff node adds nothing but still uses up its index, so later
            // paths keep the weight of their position.
            if (diffNode == null) {
                index++;
                continue;
            }

            RefSnapshot backward = graph.getBackwardIndex();
            ObjectRef diffNodeRefName = diffNode.getRefName();
            Set backwardNodes = backward.getEntries(diffNodeRefName);
            RefSnapshot forward = graph.getForwardIndex();
            Set forwardNodes = forward.getEntries(diffNodeRefName);
            ShelfLevel nodeProbability = parentNode.getShelfProbability();

            // An entry found in both indexes is passed to addCandidate twice, once from each.
            applyTo(node, backwardNodes, nodeProbability, index);
            applyTo(node, forwardNodes, nodeProbability, index);

            PushedRef diffNodeRef = diffNode.getCommitInfo();
            if (diffNodeRef != null) {
                Branch tree = diffNodeRef.getTree();
                String treePath = tree.getPath();
                RefEntry refByName = analyzer.getRefByName(treePath);
                if (refByName != null) {
                    // The tree-path ref is added unscaled, whatever the path's weight.
                    Rating retRating = Rating.RETURN_RATING;
                    BranchCandidate retCandidate = BranchCandidate.create(refByName, retRating);
                    node.addCandidate(retCandidate);
                }
            }

            index++;
        }
        NeighborFeeder neighbors = new NeighborFeeder(this, node);
        node.addNode(neighbors);
    }

    /**
     * Shelf entries get SHELF_RATING and branch entries BRANCH_RATING, both scaled by the path
     * weight; any other entry gets ZERO.
     */
    private void applyTo(MutableTailNode node, Set nodes, ShelfLevel nodeProbability, int index) {
        float weight = weightFor(nodeProbability, index);
        Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            RefEntry current = (RefEntry) iterator.next();
            Rating rating;
            if (current.isShelf()) {
                rating = Rating.SHELF_RATING.scale(weight);
            } else if (current.isBranch()) {
                rating = Rating.BRANCH_RATING.scale(weight);
            } else {
                rating = Rating.ZERO;
            }
            BranchCandidate candidate = BranchCandidate.create(current, rating);
            node.addCandidate(candidate);
        }
    }

    /**
     * Example: the first path at a level of at least HALF uses that level's factor, the first path
     * below HALF uses 1.0, and every later path uses 0.5 regardless of level.
     */
    private float weightFor(ShelfLevel nodeProbability, int index) {
        boolean primary = index == 0;
        boolean unusual = primary && nodeProbability.getPercent() >= ShelfLevel.HALF.getPercent();
        if (unusual) {
            return nodeProbability.getFactor();
        }
        if (!primary) {
            return HALF_WEIGHT;
        }
        return 1.0F;
    }

    /**
     * Gives ZERO for a node with no natural ancestor or with a tag primary branch. Otherwise each
     * parent path containing the ancestor is checked in this order: forward reachability of the
     * branch, the same branch on the tail already chosen for the ancestor, backward reachability,
     * then the ancestor's tree-path ref. The first match returns.
     */
    public Rating score(TailNode node, TailNodeSource source) {
        DiffNode ancestor = node.getNaturalAncestor();
        boolean detatched = ancestor == null;
        if (detatched) {
            return Rating.ZERO;
        }
        RefEntry branch = node.getPrimaryBranch();
        boolean tag = branch.isTag();
        if (tag) {
            return Rating.ZERO;
        }
        List phantoms = node.getParentList();
        int index = 0;
        Iterator iterator = phantoms.iterator();
        while (iterator.hasNext()) {
            CommitPath phantom = (CommitPath) iterator.next();
            boolean noAncestor = !phantom.containsNode(ancestor);
            if (noAncestor) {
                // The index advances for every path, skipped ones included, as in apply().
                index++;
                continue;
            }
            ShelfLevel level = phantom.getShelfProbability();
            float weight = weightFor(level, index);
            GraphQuery context = source.getContext();
            RefSnapshot forward = context.getForwardIndex();
            Set reachable = forward.getEntries(ancestor.getRefName());
            boolean directlyReachable = reachable.contains(branch);
            if (directlyReachable) {
                boolean shelf = branch.isShelf();
                if (shelf) {
                    return Rating.SHELF_RATING.scale(weight);
                }
                return Rating.BRANCH_RATING.scale(weight);
            }
            // The result depends on what the selector has already stored, so it can change with
            // selection order.
            TailNode existing = source.findNode(ancestor);
            if (existing != null) {
                RefEntry existingBranch = existing.getPrimaryBranch();
                boolean same = branch.equals(existingBranch);
                if (same) {
                    boolean shelf = branch.isShelf();
                    if (shelf) {
                        return Rating.SHELF_RATING.scale(weight);
                    }
                    return Rating.BRANCH_RATING.scale(weight);
                }
            }
            RefSnapshot backward = context.getBackwardIndex();
            ObjectRef ancestorName = ancestor.getRefName();
            Set backReachable = backward.getEntries(ancestorName);
            boolean byBackReachable = backReachable.contains(branch);
            if (byBackReachable) {
                boolean shelf = branch.isShelf();
                if (shelf) {
                    return Rating.SHELF_RATING.scale(weight);
                }
                return Rating.BRANCH_RATING.scale(weight);
            }
            PushedRef commitInfo = ancestor.getCommitInfo();
            if (commitInfo != null) {
                Branch tree = commitInfo.getTree();
                String treePath = tree.getPath();
                RefEntry refName = analyzer.getRefByName(treePath);
                boolean equals = branch.equals(refName);
                if (equals) {
                    // Tree-path matches get RETURN_RATING scaled, whether the branch is a shelf or
                    // not.
                    return Rating.RETURN_RATING.scale(weight);
                }
            }
            // A path that contains the ancestor but matches nothing also advances the index; ZERO
            // follows when no path matches.
            index++;
        }
        return Rating.ZERO;
    }

}
