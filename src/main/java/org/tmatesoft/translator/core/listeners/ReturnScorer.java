/*
 * Rates tail nodes that have exactly one child by whether their branch returns into that child.
 * apply adds a candidate for every entry graph.selectNodes yields for the child, shelf entries at
 * SHELF_RETURN_RATING and others at RETURN_RATING. It also adds the ref named by the child's
 * commit tree path. score checks the primary branch against the same two sources in that order.
 */
package org.tmatesoft.translator.core.listeners;

import app.repo.ops.Branch;
import app.repo.ops.ObjectRef;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.change.BranchCandidate;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;
import org.tmatesoft.translator.sync.RepositoryContext;

public class ReturnScorer implements ChangeHandler {

    private final RepositoryContext analyzer;

    public ReturnScorer(RepositoryContext analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Nodes with zero or several children get no candidates.
     */
    public void apply(MutableTailNode node, GraphQuery graph) {
        int children = node.countChildNodes();
        boolean result = children == 1;
        if (!result) {
            return;
        }
        List childNodes = node.getChildNodes();
        DiffNode child = (DiffNode) childNodes.get(0);
        Set entries = graph.selectNodes(child);
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            RefEntry entry = (RefEntry) iterator.next();
            boolean shelf = entry.isShelf();
            Rating rating;
            if (shelf) {
                rating = Rating.SHELF_RETURN_RATING;
            } else {
                rating = Rating.RETURN_RATING;
            }
            BranchCandidate candidate = BranchCandidate.create(entry, rating);
            node.addCandidate(candidate);
        }
        // The tree-path candidate gets RETURN_RATING whatever its kind, and it is created even if
        // selectNodes already listed the same entry.
        PushedRef commitInfo = child.getCommitInfo();
        if (commitInfo != null) {
            Branch tree = commitInfo.getTree();
            String treePath = tree.getPath();
            RefEntry refByName = analyzer.getRefByName(treePath);
            if (refByName != null) {
                BranchCandidate branchCandidate = BranchCandidate.create(refByName, Rating.RETURN_RATING);
                node.addCandidate(branchCandidate);
            }
        }
    }

    /**
     * Membership among the selected entries is checked before the tree path. A node without
     * exactly one child scores ZERO.
     */
    public Rating score(TailNode node, TailNodeSource source) {
        int children = node.countChildNodes();
        boolean result = children == 1;
        if (result) {
            List nodes = node.getChildNodes();
            DiffNode child = (DiffNode) nodes.get(0);
            GraphQuery context = source.getContext();
            Set selected = context.selectNodes(child);
            RefEntry primaryBranch = node.getPrimaryBranch();
            boolean contains = selected.contains(primaryBranch);
            if (contains) {
                boolean shelf = primaryBranch.isShelf();
                if (shelf) {
                    return Rating.SHELF_RETURN_RATING;
                }
                return Rating.RETURN_RATING;
            }
            // Reached only when the primary branch is not among the selected entries. Here a shelf
            // primary branch gets SHELF_RETURN_RATING, and a null ref from the analyzer never
            // matches.
            PushedRef commitInfo = child.getCommitInfo();
            if (commitInfo != null) {
                Branch tree = commitInfo.getTree();
                String treePath = tree.getPath();
                RefEntry refByName = analyzer.getRefByName(treePath);
                boolean equals = primaryBranch.equals(refByName);
                if (equals) {
                    boolean shelf = primaryBranch.isShelf();
                    if (shelf) {
                        return Rating.SHELF_RETURN_RATING;
                    }
                    return Rating.RETURN_RATING;
                }
            }
        }
        return Rating.ZERO;
    }

}
