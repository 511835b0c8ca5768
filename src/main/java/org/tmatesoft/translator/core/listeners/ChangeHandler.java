package org.tmatesoft.translator.core.listeners;

import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.commitgraph.GraphQuery;

/**
 * Same two callbacks as ChangeListener: add candidates to a mutable tail node, then score a chosen
 * tail node.
 */
public interface ChangeHandler {

    void apply(MutableTailNode node, GraphQuery graph);

    Rating score(TailNode node, TailNodeSource source);

}
