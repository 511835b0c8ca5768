/*
 * Extends a tail node with a map from candidate refs to accumulated ratings and a set of related
 * Feedable nodes, each created on first add. Ratings go in through addCandidate, come back as a
 * list sorted best first from getCandidates, and are summed by totalRating for comparisons.
 */
package org.tmatesoft.translator.b.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.CountAccumulator;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.change.ValueHolder;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;

public class MutableTailNode extends AbstractTailNode {

    /**
     * Maps RefEntry to ValueHolder; null until the first candidate with a non-zero rating is
     * added.
     */
    private Map candidates;

    private Set extraNodes;

    public MutableTailNode(DiffNode node, NodeInfo statistics, Set branches) {
        super(node, statistics, branches);
    }

    private Map getOrCreateCandidates() {
        if (candidates == null) {
            candidates = new HashMap();
        }

        return candidates;
    }

    public List getCandidates() {
        if (candidates == null) {
            return Collections.emptyList();
        }

        List result = new ArrayList(candidates.size());

        Map.Entry entry;
        for (Object candidate : candidates.entrySet()) {
            entry = (Map.Entry) candidate;
            result.add(BranchCandidate.create((RefEntry) entry.getKey(),
                ((ValueHolder) entry.getValue()).getValue()));
        }

        Collections.sort(result, Collections.reverseOrder());
        return result;
    }

    public void addCandidate(BranchCandidate candidate) {
        Rating rating = candidate.getRating();
        // Zero ratings are dropped, so they never create a map entry or add to totalRating.
        if (rating.getValue() == 0) {
            return;
        }

        RefEntry refEntry = candidate.getBranch();

        ValueHolder valueHolder = (ValueHolder) getOrCreateCandidates().get(refEntry);

        if (valueHolder == null) {
            // The first rating for a ref starts a new CountAccumulator; later ratings for the same
            // ref go through setValue on that same accumulator.
            valueHolder = new CountAccumulator();
            getOrCreateCandidates().put(refEntry, valueHolder);
        }

        valueHolder.setValue(rating);
    }

    /**
     * Adds the integer value of each accumulated rating; for example, refs holding 3 and 5 give 8.
     * The map stays null until a non-zero candidate is added, so this needs at least one.
     */
    int totalRating() {
        int result = 0;

        for (Object candidate : candidates.values()) {
            result += ((ValueHolder) candidate).getValue().getValue();
        }

        return result;
    }

    private Set getOrCreateNodes() {
        if (extraNodes == null) {
            extraNodes = new HashSet();
        }

        return extraNodes;
    }

    public Set getNodes() {
        if (extraNodes == null) {
            return Collections.emptySet();
        }

        // Read-only view through which later addNode calls are visible.
        return Collections.unmodifiableSet(extraNodes);
    }

    public void addNode(Feedable hasCandidates) {
        getOrCreateNodes().add(hasCandidates);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("GsMutableTailNode[");

        sb.append(getNodeName());
        sb.append(" candidates=").append(candidates);

        sb.append(']');

        return sb.toString();
    }

}
