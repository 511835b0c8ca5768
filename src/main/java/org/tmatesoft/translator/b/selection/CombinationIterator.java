/*
 * Enumerates combinations that choose one TailNode for each given MutableTailNode, stepping
 * per-node CandidateIterables like an odometer and yielding only combinations with every slot
 * filled. Nodes that the TailNodeSource already resolves are fixed through a SingleNodeIterator;
 * the others get filtered candidates from a CandidateIterator. next() copies the look-ahead
 * combination into one reused Combination, scores it, and then computes the following look-ahead.
 * Callers must therefore finish with a returned Combination before calling next() again.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Iterator;
import java.util.List;

import app.errors.CheckFailedException;
import org.tmatesoft.translator.change.TranslationContext;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.core.rules.RefRule;

class CombinationIterator implements Iterator<Combination> {

    private final TailNodeSource source;
    private final TranslationContext context;

    private final CandidateIterable[] iterables;

    private Combination current;
    private Combination next;

    CombinationIterator(TailNodeSource source, GraphQuery graph, RefRule filter, List<MutableTailNode> nodes, TranslationContext context) {
        this.source = source;
        this.context = context;

        iterables = new CandidateIterable[nodes.size()];

        // Per-node limit so that the product of all candidates stays near MAX_CANDIDATES
        final int max = (int) Math.pow(CandidateIterable.MAX_CANDIDATES, (double) 1 / nodes.size()) + 1;
        for (int i = 0; i < nodes.size(); i++) {
            MutableTailNode tornFriend = nodes.get(i);

            TailNode resolved = source.findNode(tornFriend.getNode());
            if (resolved != null) {
                iterables[i] = new SingleNodeIterator(resolved);
            } else {
                iterables[i] = new CandidateIterator(filter, graph, tornFriend, max);
            }
        }

        // current is the reused holder handed out by next(). next is the look-ahead, which stays
        // null when no complete combination exists.
        current = new Combination(nodes.size());
        next = firstCombination(nodes.size());
    }

    /**
     * Product of all iterable sizes plus one, used to bound the advance steps in nextCombination;
     * for example, sizes 2, 3 and 1 give 7.
     */
    int combinationCount() {
        int total = 1;

        for (CandidateIterable iterable : iterables) {
            total *= iterable.size();
        }

        return total + 1;
    }

    private boolean hasMoreIterators() {
        for (CandidateIterable iterable : iterables) {
            if (iterable.hasNext()) {
                return true;
            }
        }

        return false;
    }

    private boolean isComplete(Combination c) {
        for (TailNode guided : c) {
            if (guided == null) {
                return false;
            }
        }

        return true;
    }

    private Combination firstCombination(int size) {
        Combination result = new Combination(size);

        if (!hasMoreIterators()) {
            return null;
        }

        result.reset();

        CandidateIterable iterable;
        for (int i = 0; i < size; i++) {
            iterable = iterables[i];

            if (iterable.hasNext()) {
                result.setCandidate(i, iterable.next());
            } else {
                // An empty iterable leaves its slot unfillable, so no combination exists at all.
                return null;
            }
        }

        if (isComplete(result)) {
            return result;
        }

        return nextCombination(result);
    }

    private Combination nextCombination(Combination copy) {
        // Mutates and returns the passed combination, advancing the odometer one step per pass for
        // at most combinationCount() steps.
        for (int i = 0; i < combinationCount(); i++) {
            if (!hasMoreIterators()) {
                return null;
            }

            Combination result = advance(copy);

            if (isComplete(result)) {
                return result;
            }
        }

        return null;
    }

    // Steps the iterators like an odometer: exhausted ones are reset and the next one moves on
    private Combination advance(Combination k) {
        CandidateIterable iterable;
        for (int i = 0; i < iterables.length; i++) {
            iterable = iterables[i];

            if (iterable.hasNext()) {
                k.setCandidate(i, iterable.next());
                return k;
            } else {
                if (i == iterables.length - 1) {
                    return null;
                }

                iterable.reset();
                k.setCandidate(i, iterable.next());
            }
        }

        return null;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Combination next() {
        Combination result;

        // An exhausted iterator returns null here instead of throwing.
        if (next == null) {
            result = null;
        } else {
            // The look-ahead is copied out before nextCombination mutates it, so the combination
            // being scored and returned is not touched by that step.
            next.copyInto(current);
            result = current;

            current.score(source, context);
            current.applyScores();

            next = nextCombination(next);
        }

        return result;
    }

    @Override
    public void remove() {
        throw new CheckFailedException("Unsupported operation");
    }

}
