/*
 * Picks one tail node per node name from a set of mutable candidates and returns the winners.
 * select first stores every tail the evaluator finds and accepts, at maximum ratings; if the
 * checker rejects one of them, it returns what is stored at once. Otherwise every candidate is
 * transformed and the candidates are sorted. Each candidate still unresolved is then settled
 * either by a greedy pick over scored tails or by the best combination across a cluster of up to
 * four related candidates. Winners live in bestByKey, which scorers also read through
 * SelectorContext, so earlier choices can change later scores.
 */
package org.tmatesoft.translator.b.selection;

import app.soldevel.Check;
import app.errors.RepoException;
import app.repo.ops.ObjectRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefSnapshot;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.change.CommitChooser;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.change.TranslationContext;
import org.tmatesoft.translator.core.listeners.ChangeHandler;
import org.tmatesoft.translator.core.listeners.ChangeListener;
import org.tmatesoft.translator.sync.RepositoryContext;

public class CandidateSelector {

    /**
     * The mutable tail nodes to resolve; every element is cast to MutableTailNode in the loops
     * below, so an element of another type fails there.
     */
    private final Set candidates;

    /**
     * Supplies command lookup, acceptance, transformations and the file and commit processor lists
     * that greedyPick sums.
     */
    final TranslationContext evaluator;
    /**
     * Every chosen or scored tail is passed to accepts; hasUnresolved stops at the first tail it
     * rejects.
     */
    private final CommitChooser checker;
    /**
     * Winning tail per node name; a later put under the same name replaces the earlier tail, and
     * scorers read this map through SelectorContext while it fills.
     */
    private final Map bestByKey;
    private final SelectorContext context;
    /**
     * Null until the first removability check, then computed once and kept for the life of this
     * selector.
     */
    private Set eligibleCache;
    /**
     * Used only to build the BranchFinder in fallbackPick.
     */
    private final RepositoryContext analyzer;

    public CandidateSelector(Set candidates, GraphQuery graph, TranslationContext evaluator, CommitChooser checker, RepositoryContext analyzer) {
        this.candidates = candidates;
        this.evaluator = evaluator;
        this.checker = checker;
        this.analyzer = analyzer;
        this.bestByKey = new HashMap(candidates.size());
        // The context gets a back-reference to this selector, so its findNode sees each tail as
        // soon as it is stored in bestByKey.
        this.context = new SelectorContext(this, graph);
        this.eligibleCache = null;
    }

    private GraphQuery context() {
        return context.getContext();
    }

    private Set eligible() {
        if (eligibleCache == null) {
            eligibleCache = computeEligible();
        }
        return eligibleCache;
    }

    /**
     * Gathers every non-tag entry listed under any ref name of the forward index; an entry listed
     * under several refs appears once.
     */
    private Set computeEligible() {
        Set result = new HashSet();
        RefSnapshot snapshot = context().getForwardIndex();
        Iterator iterator = snapshot.getRefNames().iterator();
        while (iterator.hasNext()) {
            ObjectRef ref = (ObjectRef) iterator.next();
            Set entries = snapshot.getEntries(ref);
            Iterator inner = entries.iterator();
            while (inner.hasNext()) {
                RefEntry entry = (RefEntry) inner.next();
                if (entry.isTag()) {
                    continue;
                }
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Casts node to AbstractTailNode, so a TailNode of another kind fails with ClassCastException;
     * the entry is removable if either test below passes.
     */
    boolean isRemovable(RefEntry entry, TailNode node) {
        return isRemovableFor(entry, (AbstractTailNode) node) || isRemovableByNode(entry, node);
    }

    /**
     * Only shelf entries qualify. A shelf entry is kept when it is one of the node's branches, or
     * when it is reachable in the forward index from any child's ref; otherwise it is removable if
     * it is in the eligible non-tag set.
     */
    boolean isRemovableFor(RefEntry entry, AbstractTailNode node) {
        if (!entry.isShelf()) {
            return false;
        }
        Set branches = node.getBranches();
        if (branches.contains(entry)) {
            return false;
        }
        RefSnapshot snapshot = context().getForwardIndex();
        List children = node.getChildNodes();
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            DiffNode child = (DiffNode) iterator.next();
            ObjectRef ref = child.getRefName();
            if (snapshot.getEntries(ref).contains(entry)) {
                return false;
            }
        }
        return eligible().contains(entry);
    }

    /**
     * Applies to any entry kind. The entry is kept when it is among the branches returned for an
     * empty type list, or when it is reachable in the forward index from the natural ancestor;
     * with no ancestor, only the branch test runs before the eligibility check.
     */
    boolean isRemovableByNode(RefEntry entry, TailNode node) {
        Set branches = node.getBranchesOfType(new RefType[0]);
        if (branches.contains(entry)) {
            return false;
        }
        RefSnapshot snapshot = context().getForwardIndex();
        DiffNode ancestor = node.getNaturalAncestor();
        if (ancestor != null) {
            Set entries = snapshot.getEntries(ancestor.getRefName());
            if (entries.contains(entry)) {
                return false;
            }
        }
        return eligible().contains(entry);
    }

    boolean hasKey(ObjectRef key) {
        return bestByKey.containsKey(key);
    }

    TailNode getByKey(ObjectRef key) {
        return (TailNode) bestByKey.get(key);
    }

    /**
     * Null tails are ignored, so a failed pick leaves the name unresolved instead of mapping it to
     * null.
     */
    private void putCandidate(TailNode tail) {
        if (tail != null) {
            bestByKey.put(tail.getNodeName(), tail);
        }
    }

    /**
     * Returns a fresh set built from the map's values, so later puts do not change the caller's
     * set.
     */
    private Set bestCandidates() {
        Set result = new HashSet();
        Collection values = bestByKey.values();
        result.addAll(values);
        return result;
    }

    /**
     * When hasUnresolved stops early because the checker rejected a tail, conflict resolution is
     * skipped and only the tails stored so far are returned.
     */
    public Set select() throws RepoException {
        boolean result = hasUnresolved();
        if (result) {
            resolveConflicts();
        }
        return bestCandidates();
    }

    /**
     * Stores each tail that the evaluator finds and accepts, giving it Integer.MAX_VALUE for both
     * ratings. It returns false at the first stored tail the checker rejects, leaving later
     * candidates unvisited, and true otherwise.
     */
    private boolean hasUnresolved() {
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            MutableTailNode mutable = (MutableTailNode) iterator.next();
            TailNode tail = evaluator.findCommand((AbstractTailNode) mutable, context());
            if (tail != null) {
                boolean applied = evaluator.accept(tail, context());
                if (applied) {
                    tail.setPrimaryRating(Integer.MAX_VALUE);
                    tail.setNaturalRating(Integer.MAX_VALUE);
                    putCandidate(tail);
                    if (!checker.accepts(tail)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Every candidate is transformed before sorting; candidates are then visited in comparator
     * order. Names already stored, by the first pass or by an earlier cluster's combination, are
     * skipped.
     */
    private void resolveConflicts() throws RepoException {
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            MutableTailNode mutable = (MutableTailNode) iterator.next();
            evaluator.applyTransformations(mutable, context());
        }
        List ordered = sortedByScore(candidates);
        Iterator ordered2 = ordered.iterator();
        while (ordered2.hasNext()) {
            MutableTailNode current = (MutableTailNode) ordered2.next();
            boolean present = hasKey(current.getNodeName());
            if (present) {
                continue;
            }
            List cluster = clusterOf(current);
            // clusterOf always puts the starting node first, so the cluster has at least one
            // member.
            Check.check(!cluster.isEmpty());
            if (cluster.size() == 1) {
                TailNode tail = greedyPick(current);
                putCandidate(tail);
            } else {
                // A null result means the iterator produced no combination, so the single greedy
                // pick is used instead.
                Combination picked = bestCombination(cluster);
                if (picked == null) {
                    TailNode fallback = greedyPick(current);
                    putCandidate(fallback);
                } else {
                    Iterator inner = picked.iterator();
                    while (inner.hasNext()) {
                        TailNode chosen = (TailNode) inner.next();
                        if (chosen != null) {
                            putCandidate(chosen);
                        }
                    }
                    // The chosen combination may leave the current node's slot empty; in that case
                    // the current node still gets a greedy pick.
                    present = hasKey(current.getNodeName());
                    if (!present) {
                        TailNode fallback2 = greedyPick(current);
                        putCandidate(fallback2);
                    }
                }
            }
        }
    }

    // Collects at most four related candidates of the given node.
    private Set neighborsOf(MutableTailNode node, Map index) {
        // The size is tested only before each feeder runs; how many entries one feed adds is up to
        // CollectingVisitor.
        Set result = new HashSet(4);
        CollectingVisitor visitor = new CollectingVisitor(this, result, index);
        Iterator iterator = node.getNodes().iterator();
        while (iterator.hasNext()) {
            if (result.size() >= 4) {
                break;
            }
            Feedable feedable = (Feedable) iterator.next();
            feedable.feed(visitor);
        }
        return result;
    }

    private List sortedByScore(Set nodes) {
        List result = new ArrayList(nodes);
        Comparator comparator = new TailNodeComparator(this);
        Collections.sort(result, comparator);
        return result;
    }

    // Breadth-first walk over related candidates, capped at four nodes.
    private List clusterOf(MutableTailNode node) {
        // The index maps each candidate's node name to the candidate and is handed to every
        // neighbor lookup; it is rebuilt on each call.
        Map index = indexByKey();
        List cluster = new ArrayList();
        cluster.add(node);
        Set frontier = new HashSet();
        frontier.add(node);
        // Each round visits only the members added in the previous round, so the walk ends once a
        // round adds nothing. Example: A with neighbors B and C, and B with neighbor D, gives [A,
        // B, C] after the first round, and returns [A, B, C, D] as soon as D is added.
        while (!frontier.isEmpty()) {
            Set next = new HashSet();
            Iterator iterator = frontier.iterator();
            while (iterator.hasNext()) {
                MutableTailNode current = (MutableTailNode) iterator.next();
                Set neighbors = neighborsOf(current, index);
                if (neighbors.isEmpty()) {
                    continue;
                }
                Iterator inner = neighbors.iterator();
                while (inner.hasNext()) {
                    MutableTailNode other = (MutableTailNode) inner.next();
                    boolean included = cluster.contains(other);
                    if (included) {
                        continue;
                    }
                    cluster.add(other);
                    if (cluster.size() >= 4) {
                        return cluster;
                    }
                    next.add(other);
                }
            }
            frontier = next;
        }
        return cluster;
    }

    /**
     * A later candidate with the same node name replaces the earlier one in the index.
     */
    private Map indexByKey() {
        Map result = new HashMap(candidates.size());
        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            MutableTailNode node = (MutableTailNode) iterator.next();
            result.put(node.getNodeName(), node);
        }
        return result;
    }

    /**
     * Scores every tail produced by the CommitTailFilter iterator. The primary rating is the sum
     * of the file processors' ratings and the natural rating is the sum of the commit processors'
     * ratings, both scored against the SelectorContext, so tails already chosen can affect them.
     */
    private TailNode greedyPick(MutableTailNode node) throws RepoException {
        CommitTailFilter filter = new CommitTailFilter(this);
        CandidateIterator iterator = new CandidateIterator(filter, context(), node, 0x10000);
        TailNode best = null;
        while (iterator.hasNext()) {
            TailNode candidate = iterator.next();
            int primary = 0;
            int natural = 0;
            List processors = evaluator.getFileProcessors();
            Iterator fileIterator = processors.iterator();
            while (fileIterator.hasNext()) {
                ChangeHandler handler = (ChangeHandler) fileIterator.next();
                Rating rating = handler.score(candidate, context);
                primary += rating.getValue();
            }
            candidate.setPrimaryRating(primary);
            List commits = evaluator.getCommitProcessors();
            Iterator commitIterator = commits.iterator();
            while (commitIterator.hasNext()) {
                ChangeListener listener = (ChangeListener) commitIterator.next();
                Rating rating = listener.score(candidate, context);
                natural += rating.getValue();
            }
            candidate.setNaturalRating(natural);
            checker.accepts(candidate);
            if (best == null) {
                best = candidate;
                continue;
            }
            // Prefer the higher overall rating, then the natural one, then the primary one.
            if (best.getRating() > candidate.getRating()) {
                continue;
            }
            if (best.getRating() < candidate.getRating()) {
                best = candidate;
                continue;
            }
            if (best.getNaturalRating() > candidate.getNaturalRating()) {
                continue;
            }
            if (best.getNaturalRating() < candidate.getNaturalRating()) {
                best = candidate;
                continue;
            }
            // On a full tie of overall and natural ratings, the later tail wins only with a
            // strictly higher primary rating, so the first of equal tails is kept. Example, as
            // overall/natural/primary: best 10/4/6 against 10/4/6 keeps best; 10/4/7 replaces it.
            if (best.getPrimaryRating() < candidate.getPrimaryRating()) {
                best = candidate;
            }
        }
        // With no commit-filtered tail, a branch is sought through BranchFinder with the shelf
        // filter; the result goes through putCandidate, which ignores null.
        if (best == null) {
            best = fallbackPick(node);
            checker.accepts(best);
        }
        return best;
    }

    private TailNode fallbackPick(MutableTailNode node) throws RepoException {
        ShelfTailFilter filter = new ShelfTailFilter(this);
        BranchFinder finder = new BranchFinder(filter, context(), analyzer);
        return finder.findBranch(node);
    }

    /**
     * Tries at most combinationCount combinations and stops earlier when the iterator has no more.
     * The kept best is always a copy rather than the iterator's own object. Ties on total score go
     * to better, and the winner's slot scores are written onto its tails before returning.
     */
    private Combination bestCombination(List list) {
        Combination best = null;
        CommitTailFilter filter = new CommitTailFilter(this);
        CombinationIterator iterator = new CombinationIterator(context, context(), filter, list, evaluator);
        for (int i = 0; i < iterator.combinationCount(); i++) {
            boolean next = iterator.hasNext();
            if (!next) {
                break;
            }
            Combination combination = iterator.next();
            Iterator inner = combination.iterator();
            while (inner.hasNext()) {
                TailNode tail = (TailNode) inner.next();
                checker.accepts(tail);
            }
            if (best == null) {
                best = combination.copy();
                continue;
            }
            int bestScore = best.totalScore();
            int combinationScore = combination.totalScore();
            if (bestScore > combinationScore) {
                continue;
            }
            if (bestScore < combinationScore) {
                best = combination.copy();
                continue;
            }
            best = better(best, combination);
        }
        if (best != null) {
            best.applyScores();
        }
        return best;
    }

    /**
     * Requires equal total scores. Decides by higher total penalty, then by higher total weight,
     * then slot by slot: right wins at the first slot where its penalty or its weight is larger,
     * otherwise left is kept. Example: left penalties [5,0] and weights [0,2] against right [4,1]
     * and [1,1] tie on both totals, and slot 0 picks right because weight 0 < 1.
     */
    private Combination better(Combination left, Combination right) {
        int leftScore = left.totalScore();
        int rightScore = right.totalScore();
        Check.requireEqualInts(leftScore, rightScore);
        int leftPenalty = left.totalPenalty();
        int rightPenalty = right.totalPenalty();
        if (leftPenalty > rightPenalty) {
            return left;
        }
        if (leftPenalty < rightPenalty) {
            // Right is the iterator's combination, so it is copied before being kept; left is
            // already the stored copy.
            return right.copy();
        }
        int leftWeight = left.totalWeight();
        int rightWeight = right.totalWeight();
        if (leftWeight > rightWeight) {
            return left;
        }
        if (leftWeight < rightWeight) {
            return right.copy();
        }
        // The loop runs over left's slots, so right must have at least as many.
        int size = left.size();
        for (int i = 0; i < size; i++) {
            leftPenalty = left.penaltyAt(i);
            rightPenalty = right.penaltyAt(i);
            if (leftPenalty < rightPenalty) {
                return right.copy();
            }
            leftWeight = left.weightAt(i);
            rightWeight = right.weightAt(i);
            if (leftWeight < rightWeight) {
                return right.copy();
            }
        }
        return left;
    }
}
