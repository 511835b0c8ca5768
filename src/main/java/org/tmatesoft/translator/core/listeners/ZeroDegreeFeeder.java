/*
 * Feeds the visitor every shelf node of the graph whose sequence number is zero, in the shelf
 * set's iteration order. BranchScorer.apply attaches it to leaf tail nodes, and the shelf set is
 * fetched anew at each feed rather than when the feeder is made.
 */
package org.tmatesoft.translator.core.listeners;

import java.util.Iterator;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.b.selection.Feedable;
import org.tmatesoft.translator.b.selection.NodeVisitor;

class ZeroDegreeFeeder implements Feedable {

    final GraphQuery graph;

    final BranchScorer owner;

    ZeroDegreeFeeder(BranchScorer owner, GraphQuery graph) {
        this.owner = owner;
        this.graph = graph;
    }

    public void feed(NodeVisitor visitor) {
        Set shelfNodes = graph.getShelfNodes();
        Iterator iterator = shelfNodes.iterator();
        while (iterator.hasNext()) {
            DiffNode node = (DiffNode) iterator.next();
            int sequence = node.getSequence();
            boolean zero = sequence == 0;
            if (zero) {
                visitor.visit(node);
            }
        }
    }

}
