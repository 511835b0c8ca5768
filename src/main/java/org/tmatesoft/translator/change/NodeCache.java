/*
 * Maps tail-node names to their statistics so commit info can be looked up by reference.
 */
package org.tmatesoft.translator.change;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.b.selection.AbstractTailNode;
import org.tmatesoft.translator.commitgraph.NodeInfo;

/**
 * Commit info of tail nodes, keyed by node name.
 */
class NodeCache {

    private final Map nodes = new HashMap();

    /**
     * Returns null when no node with this name was added.
     */
    NodeInfo get(ObjectRef ref) {
        return (NodeInfo) nodes.get(ref);
    }

    void addAll(Set tailNodes) {
        for (Iterator iterator = tailNodes.iterator(); iterator.hasNext();) {
            AbstractTailNode node = (AbstractTailNode) iterator.next();
            // A later node with the same name replaces the earlier entry.
            nodes.put(node.getNodeName(), node.getStatistics());
        }
    }

}
