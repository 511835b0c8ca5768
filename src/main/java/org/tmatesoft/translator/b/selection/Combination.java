/*
 * Holds a fixed number of tail-node slots, with an int weight and penalty per slot, for comparing
 * groupings of candidates. score fills both arrays, the total and per-slot getters drive
 * CandidateSelector's comparison, and applyScores writes a winning grouping's values onto its
 * tails.
 */
package org.tmatesoft.translator.b.selection;

import app.soldevel.Check;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.change.TranslationContext;

/**
 * Fixed-size slots of tail nodes, each with a weight from the processors and a penalty from the
 * commit processors. Empty slots are null and are scored with ZERO.
 */
class Combination implements Iterable<TailNode> {

    /**
     * Slot i pairs with weights[i] and penalties[i]; the iteration order follows the slots.
     */
    final TailNode[] candidates;

    private final int[] weights;
    private final int[] penalties;

    Combination(int limit) {
        candidates = new TailNode[limit];
        weights = new int[limit];
        penalties = new int[limit];
    }

    /**
     * Each non-null slot is scored through a TailNodeLookup built over this combination and the
     * given source. Both arrays are overwritten for every slot.
     */
    void score(TailNodeSource source, TranslationContext context) {
        TailNodeLookup lookup = new TailNodeLookup(this, source);
        for (int i = 0; i < candidates.length; i++) {
            Rating rating = null;
            Rating penalty = null;
            TailNode candidate = candidates[i];
            if (candidate != null) {
                rating = context.collectFromProcessors(candidate, lookup);
                penalty = context.collectFromCommitProcessors(candidate, lookup);
            } else {
                rating = Rating.ZERO;
                penalty = Rating.ZERO;
            }
            int ratingValue = rating.getValue();
            int penaltyValue = penalty.getValue();
            weights[i] = ratingValue;
            penalties[i] = penaltyValue;
        }
    }

    int size() {
        return candidates.length;
    }

    /**
     * Example: weights [3,2] and penalties [1,0] give 6.
     */
    int totalScore() {
        int weight = totalWeight();
        int penalty = totalPenalty();
        return weight + penalty;
    }

    int totalWeight() {
        int result = 0;
        for (int weight : weights) {
            result += weight;
        }
        return result;
    }

    int totalPenalty() {
        int result = 0;
        for (int penalty : penalties) {
            result += penalty;
        }
        return result;
    }

    Combination copy() {
        Combination result = new Combination(size());
        copyInto(result);
        return result;
    }

    /**
     * Sizes must match. The arrays are copied element by element, so the copy shares the same
     * TailNode objects.
     */
    void copyInto(Combination destination) {
        Check.requireEqualInts(size(), destination.size());
        System.arraycopy(candidates, 0, destination.candidates, 0, candidates.length);
        System.arraycopy(weights, 0, destination.weights, 0, weights.length);
        System.arraycopy(penalties, 0, destination.penalties, 0, penalties.length);
    }

    int penaltyAt(int index) {
        return penalties[index];
    }

    int weightAt(int index) {
        return weights[index];
    }

    void setCandidate(int index, TailNode candidate) {
        candidates[index] = candidate;
    }

    /**
     * The list is a view over the slot array, so it yields null slots and reflects later
     * setCandidate calls.
     */
    public Iterator iterator() {
        List asList = Arrays.asList(candidates);
        return asList.iterator();
    }

    /**
     * Null slots are skipped; for the others, the weight becomes the primary rating and the
     * penalty the natural rating.
     */
    void applyScores() {
        for (int i = 0; i < candidates.length; i++) {
            TailNode node = candidates[i];
            if (node != null) {
                node.setPrimaryRating(weights[i]);
                node.setNaturalRating(penalties[i]);
            }
        }
    }

    /**
     * Clears both score arrays but leaves the slots in place.
     */
    void reset() {
        for (int i = 0; i < candidates.length; i++) {
            weights[i] = 0;
            penalties[i] = 0;
        }
    }

}
