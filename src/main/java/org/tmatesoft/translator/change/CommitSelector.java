package org.tmatesoft.translator.change;

import app.errors.CheckFailedException;
import app.repo.ops.ObjectRef;
import app.soldevel.Check;
import org.tmatesoft.translator.b.selection.AbstractTailNode;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Chooses which tail node to push among a preferred set. Nodes named like the earliest terminal
 * node are collected through accepts() and ranked as fallbacks.
 */
public class CommitSelector implements CommitChooser {

    private final ObjectRef targetKey;
    private final List candidates;

    /**
     * запоминает вершину коммита для публикации; кандидаты собираются через accepts
     *
     * @param preferredSet - множество вершин
     */

    public CommitSelector(Set preferredSet) {
        // The target name is fixed once, from the earliest terminal node. This throws if the set
        // is empty or holds no terminal node.
        AbstractTailNode commit = findCommitToPush(preferredSet);
        MutableTailNode mutableCommit = (MutableTailNode) commit;
        targetKey = mutableCommit.getNodeName();
        candidates = new ArrayList();
    }

    /**
     * Выбор узла (ветки) на основании множества предпочтений (preferredSet)
     *
     * @param preferredSet - множество вершин
     * @return - наиболее подходящий узел, представляющий ветку
     */
    public TailNode choose(Set preferredSet) {

        //вытаскиваем терминальную вершину с самым ранним коммитом из preferredSet
        TailNode bestChoice = (TailNode) findCommitToPush(preferredSet);


        // An infinite node is returned without any rating check.
        if (bestChoice.isInfinite()) {
            return bestChoice;
        }
        /**
         * если такой нашелся - возвращаем
         */
        if (isBest(bestChoice, preferredSet)) {
            return bestChoice;
        }
        /**
         * получаем отсортированный список кандидатов
         */
        List sortedCandidates = getSortedCandidates();

        // The list is ordered best first, and the first candidate that is not outranked within its
        // branch wins.
        for (Object sortedCandidate : sortedCandidates) {
            TailNode candidate = (TailNode) sortedCandidate;
            if (isBest(candidate, preferredSet)) {
                return candidate;
            }
        }
        // When no candidate qualifies, the lowest-ranked one is used. If accepts() never collected
        // a node, this get throws IndexOutOfBoundsException.
        TailNode worstCandidate = (TailNode) sortedCandidates.get(sortedCandidates.size() - 1);
        return worstCandidate;
    }

    /**
     * проверка, что в той же ветке нет вершины с большим рейтингом
     *
     * @param candidate    - кандидат, которого мы пытаемся сделать коммитом
     * @param preferredSet - множество кандидатов
     * @return - является ли кандидат наилучшим
     */
    private boolean isBest(TailNode candidate, Set preferredSet) {
        for (Object pref : preferredSet) {
            TailNode peer = (TailNode) pref;
            // A peer whose natural ancestor is the candidate continues it on the branch.
            if (candidate.equals(peer) || candidate.getNode().equals(peer.getNaturalAncestor())) {
                continue;
            }
            if (!candidate.getPrimaryBranch().equals(peer.getPrimaryBranch())) {
                continue;
            }

            // An equal primary rating does not disqualify the candidate. Only a strictly higher
            // peer on the same primary branch does.
            if (candidate.getPrimaryRating() >= peer.getPrimaryRating()) {
                continue;
            }
            return false;
        }
        return true;
    }

    private List getSortedCandidates() {

        Comparator comparator = new CommitComparator(this);
        // Sorts the shared list in place, so later calls see the reordered list and any newly
        // accepted nodes.
        Collections.sort(candidates, comparator);

        return candidates;
    }

    /**
     * Nodes with another name are accepted untouched. A node with the target name is recorded as a
     * candidate and accepted only when it is not infinite.
     */
    public boolean accepts(TailNode node) {
        if (!targetKey.equals(node.getNodeName())) {
            return true;
        }
        candidates.add(node);
        return !node.isInfinite();
    }

    private AbstractTailNode findCommitToPush(Set preferredSet) {

        Check.check(!preferredSet.isEmpty());

        AbstractTailNode current = null;

        /**
         * выбираем терминальную вершину с самым ранним временем коммита
         */
        for (Object setNode : preferredSet) {
            AbstractTailNode tailNode = (AbstractTailNode) setNode;

            /**
             * пропускаем нетерминальные вершины
             */
            if (!tailNode.allTerminal()) {
                continue;
            }
            if (current == null) {
                current = tailNode;
                continue;
            }
            /**
             * оставляем вершину с более ранним временем коммита
             */
            if (current.getStatistics().getCommitTime() > tailNode.getStatistics().getCommitTime()) {
                // Only a strictly earlier commit time replaces the current node. On equal times
                // the first node in set iteration order is kept.
                current = tailNode;
            }
        }
        if (current == null) {
            throw new CheckFailedException("Failed to find git commit to push");
        }
        return current;
    }
}
