/*
 * Favors the master branch for leaf tail nodes, those with no child nodes. apply gives such a node
 * a master candidate at MAX_RATING and attaches a ZeroDegreeFeeder, so zero-sequence shelf nodes
 * are fed to its visitors. score starts from MAX_RATING and lowers it for each already chosen
 * zero-sequence shelf tail of smaller depth.
 */
package org.tmatesoft.translator.core.listeners;

import app.repo.ops.BranchName;
import app.repo.ops.ObjectRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import org.tmatesoft.translator.sync.RepositoryContext;

public class BranchScorer implements ChangeHandler {

    /**
     * Amount taken off MAX_RATING for each shallower zero-sequence tail.
     */
    private static final int BRANCH_WEIGHT = 128;

    private final RepositoryContext analyzer;

    public BranchScorer(RepositoryContext analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Looked up through the analyzer on every call; apply returns without changes if the lookup
     * gives null.
     */
    private RefEntry branchSymbol() {
        BranchName branch = BranchName.MASTER;
        String ref = branch.getBranchName();
        return analyzer.findRefSpec(ref, RefType.BRANCH);
    }

    public void apply(MutableTailNode node, GraphQuery graph) {
        int count = node.countChildNodes();
        boolean result = count == 0;
        if (!result) {
            return;
        }
        RefEntry entry = branchSymbol();
        if (entry == null) {
            return;
        }
        Rating rating = Rating.MAX_RATING;
        BranchCandidate candidate = BranchCandidate.create(entry, rating);
        node.addCandidate(candidate);
        ZeroDegreeFeeder feeder = new ZeroDegreeFeeder(this, graph);
        node.addNode(feeder);
    }

    /**
     * Compares against tails already chosen for zero-sequence shelf nodes, so the result depends
     * on selection order. A tail at the same depth causes no decrease. A tail whose primary branch
     * is not master, or with no master branch, scores ZERO.
     */
    public Rating score(TailNode node, TailNodeSource source) {
        int count = node.countChildNodes();
        boolean result = count == 0 && node.getPrimaryBranch().equals(branchSymbol());
        if (!result) {
            return Rating.ZERO;
        }
        List shorterBranches = new ArrayList(2);
        GraphQuery context = source.getContext();
        Set shelfNodes = context.getShelfNodes();
        Iterator nodes = shelfNodes.iterator();
        while (nodes.hasNext()) {
            DiffNode next = (DiffNode) nodes.next();
            int sequence = next.getSequence();
            boolean zero = sequence == 0;
            if (!zero) {
                continue;
            }
            TailNode other = source.findNode(next);
            if (other == null) {
                continue;
            }
            shorterBranches.add(other);
        }
        Rating rating = Rating.MAX_RATING;
        Iterator iterator = shorterBranches.iterator();
        // Example: an own depth of 5 and chosen tails at depths 3, 5 and 7 give one decrease of
        // 128. Which tails are found depends on what the selector has stored so far.
        while (iterator.hasNext()) {
            TailNode other = (TailNode) iterator.next();
            int otherDepth = other.getNode().getDepth();
            int ownDepth = node.getNode().getDepth();
            boolean longerPath = otherDepth < ownDepth;
            if (longerPath) {
                rating = rating.decrease(BRANCH_WEIGHT);
            }
        }
        return rating;
    }

}
