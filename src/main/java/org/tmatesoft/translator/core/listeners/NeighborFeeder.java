/*
 * Feeds each child diff node of one mutable tail node to a visitor, in the order getChildNodes
 * returns them. WeightScorer.apply attaches it through addNode, and the children are read at feed
 * time rather than when the feeder is made.
 */
package org.tmatesoft.translator.core.listeners;

import java.util.Iterator;
import java.util.List;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.b.selection.Feedable;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.NodeVisitor;

class NeighborFeeder implements Feedable {

    final MutableTailNode nodes;

    final WeightScorer owner;

    NeighborFeeder(WeightScorer owner, MutableTailNode nodes) {
        this.owner = owner;
        this.nodes = nodes;
    }

    public void feed(NodeVisitor visitor) {
        List children = nodes.getChildNodes();
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            DiffNode child = (DiffNode) iterator.next();
            visitor.visit(child);
        }
    }

}
