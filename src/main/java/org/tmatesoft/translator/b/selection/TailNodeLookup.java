/*
 * Resolves a DiffNode to a TailNode by asking the delegate source first, then searching the owning
 * Combination's chosen candidates by ref name.
 */
package org.tmatesoft.translator.b.selection;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;

class TailNodeLookup implements TailNodeSource {

    private final TailNodeSource delegate;
    final Combination owner;

    TailNodeLookup(Combination owner, TailNodeSource delegate) {
        super();
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public GraphQuery getContext() {
        return delegate.getContext();
    }

    @Override
    public TailNode findNode(DiffNode node) {
        TailNode result = delegate.findNode(node);
        if (result != null) {
            return result;
        }

        for (TailNode candidate : owner.candidates) {
            // Stops at the first empty slot, so candidates after a null entry are never searched.
            if (candidate == null) {
                return null;
            }

            if (candidate.getNodeName().equals(node.getRefName())) {
                return candidate;
            }
        }

        return null;
    }

}
