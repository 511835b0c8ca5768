/*
 * Precomputes, for one MutableTailNode, each TailNode that pairs a recorded candidate branch with
 * one of the node's edge nodes and that the RefRule filter accepts. It then iterates over these in
 * insertion order and can restart from the beginning. Because getCandidates returns candidates
 * sorted best first, higher-rated branches come first.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.errors.CheckFailedException;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.core.rules.RefRule;

class CandidateIterator implements CandidateIterable {

    private final Set candidates;

    private Iterator iterator;

    CandidateIterator(RefRule filter, GraphQuery context, MutableTailNode node, int limit) {
        super();

        List<BranchCandidate> branchCandidates = node.getCandidates();
        List<DiffNode> ancestors = node.getChildNodes();
        // With no edges, a single null ancestor still lets each branch produce one pairing.
        if (ancestors.isEmpty()) {
            ancestors = Collections.singletonList(null);
        }

        // LinkedHashSet keeps insertion order, so iteration follows the candidate rating order.
        candidates = new LinkedHashSet(branchCandidates.size() * ancestors.size());
        TailNode tail;
        for (BranchCandidate candidate : branchCandidates) {
            for (DiffNode ancestor : ancestors) {
                tail = new TailNode(node, candidate.getBranch(), ancestor);
                if (filter.accept(tail, context)) {
                    candidates.add(tail);
                }
            }

            // The limit is checked only after all ancestors of a branch have been tried, so the
            // set can pass it by up to one branch's pairings; for example, limit 16 with 3 edges
            // can end at 19.
            if (candidates.size() > limit) {
                break;
            }
        }

        reset();
    }

    public void reset() {
        iterator = candidates.iterator();
    }

    public int size() {
        return candidates.size();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public TailNode next() {
        return (TailNode) iterator.next();
    }

    @Override
    public void remove() {
        throw new CheckFailedException("Unsupported operation");
    }

}
