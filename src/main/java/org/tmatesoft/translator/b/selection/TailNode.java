/*
 * Tail node with a chosen primary branch and natural ancestor, plus two ratings set by package
 * code. The combined rating is their sum, or Integer.MAX_VALUE when either rating holds that
 * value. The remaining methods split the node's refs and edge nodes into the chosen ones and the
 * rest.
 */
package org.tmatesoft.translator.b.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.RefEntry;

public class TailNode extends AbstractTailNode {

    private final RefEntry primaryBranch;

    private final DiffNode naturalAncestor;

    /**
     * Both ratings start at 0 and change only through the package-private setters.
     */
    private int primaryRating;
    private int naturalRating;

    public TailNode(DiffNode node,
                    NodeInfo statistics,
                    Set branches,
                    RefEntry primaryBranch,
                    DiffNode naturalAncestor) {
        super(node, statistics, branches);
        this.primaryBranch = primaryBranch;
        this.naturalAncestor = naturalAncestor;

        primaryRating = 0;
        naturalRating = 0;
    }

    public TailNode(AbstractTailNode node,
                    RefEntry primaryBranch,
                    DiffNode naturalAncestor) {
        // Calling getBranchesOfType with no types hands over the source node's ref set itself, so
        // both nodes share that one set.
        this(node.getNode(), node.getStatistics(), node.getBranchesOfType(), primaryBranch, naturalAncestor);
    }

    public RefEntry getPrimaryBranch() {
        return primaryBranch;
    }

    public DiffNode getNaturalAncestor() {
        return naturalAncestor;
    }

    public int getPrimaryRating() {
        return primaryRating;
    }

    void setPrimaryRating(int primaryRating) {
        this.primaryRating = primaryRating;
    }

    public int getNaturalRating() {
        return naturalRating;
    }

    void setNaturalRating(int naturalRating) {
        this.naturalRating = naturalRating;
    }

    public boolean isInfinite() {
        return getPrimaryRating() == Integer.MAX_VALUE || getNaturalRating() == Integer.MAX_VALUE;
    }

    public int getRating() {
        if (isInfinite()) {
            return Integer.MAX_VALUE;
        }

        // Finite case: the plain sum, for example 4 + 7 = 11.
        return getPrimaryRating() + getNaturalRating();
    }

    public boolean hasNaturalAncestor() {
        return naturalAncestor != null;
    }

    @SuppressWarnings("unchecked")
    public Set getRatedSiblings() {
        if (getBranchesOfType().isEmpty()) {
            return Collections.emptySet();
        }

        Set result = new HashSet(1);
        for (RefEntry refEntry : (Set<RefEntry>) getBranchesOfType()) {
            if (refEntry.isTag() && !primaryBranch.equals(refEntry)) {
                result.add(refEntry);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    @SuppressWarnings("unchecked")
    public Set getOtherBranches() {
        if (getBranchesOfType().isEmpty()) {
            return Collections.emptySet();
        }

        // The capacity of one less than the ref count is only a sizing hint, since the primary
        // branch is expected to be among the refs.
        Set result = new HashSet(getBranchesOfType().size() - 1);
        for (RefEntry refEntry : (Set<RefEntry>) getBranchesOfType()) {
            if (!primaryBranch.equals(refEntry)) {
                result.add(refEntry);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public Set getCandidateBranches() {
        if (getBranchesOfType().isEmpty()) {
            return Collections.emptySet();
        }

        Set result = new HashSet(getBranchesOfType().size() - 1);
        for (RefEntry refEntry : (Set<RefEntry>) getBranchesOfType()) {
            if (!primaryBranch.equals(refEntry) && (refEntry.isBranch() || refEntry.isShelf())) {
                result.add(refEntry);
            }
        }
        return result;
    }

    /**
     * Edge nodes other than the natural ancestor. With a single edge that is not the natural
     * ancestor, the cached edge list itself is returned rather than a copy; with several edges a
     * new list is built.
     */
    public List getOtherAncestors() {
        List ancestors = getChildNodes();
        if (ancestors.isEmpty()) {
            return Collections.emptyList();
        }

        if (ancestors.size() == 1) {
            return ((DiffNode) ancestors.get(0)).equals(naturalAncestor)
                ? Collections.emptyList()
                : ancestors;
        }

        List result = new ArrayList(ancestors.size());
        for (Object ancestor : ancestors) {
            DiffNode ancestorNode = (DiffNode) ancestor;
            if (!ancestorNode.equals(naturalAncestor)) {
                result.add(ancestorNode);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("TailNode");
        sb.append("[").append(getNodeName());
        sb.append(", natural ancestor=").append(naturalAncestor);
        sb.append(" rating=").append(naturalRating);

        sb.append(", primary branch=").append(primaryBranch);
        sb.append(" rating=").append(primaryRating);
        sb.append('}');

        return sb.toString();
    }

}
