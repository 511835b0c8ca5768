/*
 * Wraps one commit-graph DiffNode with its graph statistics and the set of refs that point at it,
 * and exposes read-only views of the node's refs, parents and edges. Ref sets are filtered by
 * RefType on every call. The dependents set and the edge list are fetched from the node once and
 * then cached in fields. Subclasses build on these views to add candidate bookkeeping or a chosen
 * primary branch.
 */
package org.tmatesoft.translator.b.selection;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.repo.ops.ObjectRef;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;

public abstract class AbstractTailNode {

    private final DiffNode node;
    private final NodeInfo graph;
    /**
     * Raw set of RefEntry objects for this node; getBranchesOfType returns it as-is when called
     * with no types.
     */
    private final Set branches;

    /**
     * Filled from node.getDependents() on the first getAncestors call and null until then.
     */
    private Set ancestors;
    /**
     * Filled from node.getEdges() on the first getChildNodes call; this list, not the ancestors
     * set, backs the child-node methods.
     */
    private List ancestorList;

    public AbstractTailNode(DiffNode node, NodeInfo graph, Set branches) {
        this.node = node;
        this.graph = graph;
        this.branches = branches;
    }

    public DiffNode getNode() {
        return node;
    }

    public Set getBranches() {
        return getBranchesOfType(RefType.BRANCH);
    }

    public Set getTags() {
        return getBranchesOfType(RefType.TAG);
    }

    public Set getShelves() {
        return getBranchesOfType(RefType.SHELF);
    }

    /**
     * With null or no types, returns the backing set itself rather than a copy. Otherwise it
     * builds a new set of the entries matching any given type; for example, (BRANCH, TAG) over
     * {branch a, tag v1, shelf s} yields {a, v1}.
     */
    public Set getBranchesOfType(RefType... types) {
        if (types == null || types.length == 0) {
            return branches;
        }

        Set result = new HashSet(branches.size());
        for (Object branch : branches) {
            RefEntry refEntry = (RefEntry) branch;

            for (RefType type : types) {
                if (refEntry.getType() == type) {
                    result.add(refEntry);
                }
            }
        }

        return result;
    }

    public ObjectRef getNodeName() {
        return node.getRefName();
    }

    public boolean isTerminal() {
        return node.isDeleted();
    }

    public PushedRef getNodeDetails() {
        return node.getCommitInfo();
    }

    public NodeInfo getStatistics() {
        return graph;
    }

    public Set getParentNodes() {
        return node.getRelated();
    }

    public List getParentList() {
        return node.getHistory();
    }

    public Set getAncestors() {
        if (ancestors == null) {
            ancestors = node.getDependents();
        }

        return ancestors;
    }

    /**
     * Maps each dependent DiffNode to its ref name. When there are none it returns the shared
     * immutable empty set, so callers must not add to the result.
     */
    public Set getAncestorNames() {
        if (getAncestors().isEmpty()) {
            return Collections.emptySet();
        }

        Set result = new HashSet();
        for (Object ancestor : getAncestors()) {
            result.add(((DiffNode) ancestor).getRefName());
        }

        return result;
    }

    public int countAncestors() {
        return getAncestors().size();
    }

    public List getChildNodes() {
        if (ancestorList == null) {
            ancestorList = node.getEdges();
        }

        return ancestorList;
    }

    public int countChildNodes() {
        return getChildNodes().size();
    }

    /**
     * True when every edge node is deleted, and also when there are no edges at all.
     */
    public boolean allTerminal() {
        for (Object childNode : getChildNodes()) {
            DiffNode diffNode = (DiffNode) childNode;

            if (!diffNode.isDeleted()) {
                return false;
            }
        }

        return true;
    }

}
