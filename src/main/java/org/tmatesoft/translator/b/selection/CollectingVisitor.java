/*
 * Gathers the MutableTailNodes of visited DiffNodes into a shared set, looking each one up by ref
 * name. It stops adding once the set holds BRANCH_LIMIT entries, and skips nodes whose name the
 * owning CandidateSelector already has as a key.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.DiffNode;

class CollectingVisitor implements NodeVisitor {

    final Set collected;
    final Map candidatesByName;
    final CandidateSelector owner;

    CollectingVisitor(CandidateSelector owner, Set collected, Map candidatesByName) {
        this.owner = owner;
        this.collected = collected;
        this.candidatesByName = candidatesByName;
    }

    @Override
    public void visit(DiffNode current) {
        if (collected.size() >= CandidateIterable.BRANCH_LIMIT) {
            return;
        }

        if (owner.hasKey(current.getRefName())) {
            return;
        }

        MutableTailNode candidate = (MutableTailNode) candidatesByName.get(current.getRefName());
        if (candidate != null) {
            collected.add(candidate);
        }
    }

}
