/*
 * Gives scorers the graph plus a lookup of the tail already chosen for a diff node, keyed by its
 * ref name in the owning selector's map; findNode returns null until that name is stored.
 */
package org.tmatesoft.translator.b.selection;

import app.repo.ops.ObjectRef;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;

class SelectorContext implements TailNodeSource {

    private final GraphQuery graph;

    final CandidateSelector owner;

    SelectorContext(CandidateSelector owner, GraphQuery graph) {
        this.owner = owner;
        this.graph = graph;
    }

    public GraphQuery getContext() {
        return graph;
    }

    public TailNode findNode(DiffNode node) {
        ObjectRef name = node.getRefName();
        return owner.getByKey(name);
    }

}
