/*
 * Maps each node's name to its statistics so that a NodeInfo can be found by ObjectRef. load
 * replaces the whole map at once, and find returns null for an unknown ref or before any load.
 */
package org.tmatesoft.translator.change;

import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.b.selection.MutableTailNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class PathMapping {

    private Map entries;

    public PathMapping() {
        entries = Collections.emptyMap();
    }

    public void load(Set set) {
        Map map = new HashMap(set.size());
        for (Object obj : set) {
            MutableTailNode node = (MutableTailNode) obj;
            NodeInfo statistics = node.getStatistics();
            // When two nodes share a name, the one iterated last wins.
            map.put(node.getNodeName(), statistics);
        }

        entries = map;
    }

    public NodeInfo find(ObjectRef ref) {
        return (NodeInfo) entries.get(ref);
    }
}
