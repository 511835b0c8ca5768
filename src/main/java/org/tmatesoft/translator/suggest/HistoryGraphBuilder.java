/*
 * Grows a map of CommitNode objects outward from a root path, keyed by the ref name of each path's
 * first node. Each call to expand adds one breadth-first level. The first call only seeds the
 * frontier with the root, and later calls follow every frontier node's related paths. Reaching an
 * existing node again updates it rather than adding a duplicate.
 */
package org.tmatesoft.translator.suggest;

import app.repo.ops.ObjectRef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.CommitPath;
import org.tmatesoft.translator.commitgraph.DiffNode;

class HistoryGraphBuilder {

    CommitPath root;
    Set frontier;
    Map nodes;
    private boolean finished;
    final HintRanker owner;

    HistoryGraphBuilder(HintRanker owner, CommitPath root) {
        this.owner = owner;
        this.root = root;
        this.frontier = null;
        this.nodes = new HashMap();
        this.finished = false;
    }

    // Advances the frontier by one level; returns false when nothing more can be expanded.
    final boolean expand() {
        if (finished) {
            return false;
        }
        if (frontier == null) {
            initFrontier();
            return true;
        }
        if (frontier.isEmpty()) {
            return false;
        }
        // The 256-node cap is checked before a level is added, so one last level can push the map
        // past it.
        int nodeLimit = 16 * 16;
        if (nodes.size() > nodeLimit) {
            return false;
        }
        Set set = new HashSet();
        for (Iterator i = frontier.iterator(); i.hasNext();) {
            Iterator j = ((DiffNode) i.next()).getRelated().iterator();
            while (j.hasNext()) {
                CommitPath path = (CommitPath) j.next();
                DiffNode diffNode = addNode(path);
                set.add(diffNode);
            }
        }
        frontier = set;
        return true;
    }

    private void initFrontier() {
        frontier = new HashSet();
        DiffNode node = addNode(root);
        frontier.add(node);
    }

    private DiffNode addNode(CommitPath path) {
        DiffNode diffNode = path.getFirstNode();
        CommitNode commitNode = (CommitNode) nodes.get(diffNode.getRefName());
        if (commitNode == null) {
            commitNode = new CommitNode(owner, diffNode);
            nodes.put(diffNode.getRefName(), commitNode);
        }
        // This runs for new and existing nodes alike, so a commit reached twice keeps the larger
        // depth and cost.
        commitNode.updateFromParent(path, nodes);
        return diffNode;
    }

    boolean containsNode(ObjectRef objectRef) {
        return nodes.containsKey(objectRef);
    }

    /**
     * After this, expand returns false at once.
     */
    public void finish() {
        finished = true;
    }

}
