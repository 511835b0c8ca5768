/*
 * Rates a tail node by the branch candidates its parent paths carry. apply copies every candidate
 * of every parent path onto the mutable node. score passes the rating of each candidate whose
 * branch equals the node's primary branch to a MaxValueHolder and returns the holder's value.
 */
package org.tmatesoft.translator.core.listeners;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.MaxValueHolder;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;

public class AggregateScorer implements ChangeHandler {

    public void apply(MutableTailNode node, GraphQuery graph) {
        Set parentNodes = node.getParentNodes();
        Iterator iterator = parentNodes.iterator();
        while (iterator.hasNext()) {
            CommitPath parentNode = (CommitPath) iterator.next();
            List<BranchCandidate> branchCandidates = parentNode.getBranchCandidates();
            Iterator candidateIterator = branchCandidates.iterator();
            while (candidateIterator.hasNext()) {
                BranchCandidate next = (BranchCandidate) candidateIterator.next();
                node.addCandidate(next);
            }
        }
    }

    /**
     * With no matching candidate, the result is whatever a fresh MaxValueHolder returns.
     */
    public Rating score(TailNode node, TailNodeSource source) {
        MaxValueHolder holder = new MaxValueHolder();
        RefEntry primaryBranch = node.getPrimaryBranch();
        Set parentNodes = node.getParentNodes();
        Iterator iterator = parentNodes.iterator();
        while (iterator.hasNext()) {
            CommitPath parentNode = (CommitPath) iterator.next();
            List<BranchCandidate> branchCandidates = parentNode.getBranchCandidates();
            Iterator candidateIterator = branchCandidates.iterator();
            while (candidateIterator.hasNext()) {
                BranchCandidate candidate = (BranchCandidate) candidateIterator.next();
                RefEntry candidateBranch = candidate.getBranch();
                // The primary branch is the receiver, so it must be non-null; a candidate with a
                // null branch does not match.
                boolean equals = primaryBranch.equals(candidateBranch);
                if (equals) {
                    Rating candidateRating = candidate.getRating();
                    holder.setValue(candidateRating);
                }
            }
        }
        return holder.getValue();
    }

}
