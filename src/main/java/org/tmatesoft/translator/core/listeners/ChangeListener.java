package org.tmatesoft.translator.core.listeners;

import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.commitgraph.GraphQuery;

/**
 * Callback pair for a tail node: add candidates to the mutable node, then score the chosen tail
 * node.
 */
public interface ChangeListener {

    void apply(MutableTailNode node, GraphQuery graph);

    Rating score(TailNode node, TailNodeSource source);

}
