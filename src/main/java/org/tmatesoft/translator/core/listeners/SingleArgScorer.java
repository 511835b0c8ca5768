/*
 * Scores a tail node RETURN_RATING when it has exactly one child whose ref name equals that of its
 * natural ancestor, and ZERO otherwise, including when there is no ancestor; apply adds nothing.
 */
package org.tmatesoft.translator.core.listeners;

import app.repo.ops.ObjectRef;

import java.util.List;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.change.Rating;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;

public class SingleArgScorer implements ChangeListener {

    public void apply(MutableTailNode node, GraphQuery graph) {
    }

    public Rating score(TailNode node, TailNodeSource source) {
        int children = node.countChildNodes();
        boolean result = children == 1;
        if (result) {
            DiffNode ancestor = node.getNaturalAncestor();
            if (ancestor != null) {
                List childNodes = node.getChildNodes();
                DiffNode child = (DiffNode) childNodes.get(0);
                ObjectRef refName = child.getRefName();
                ObjectRef ancestorName = ancestor.getRefName();
                // Example: a single child named by the same ref as the ancestor gives
                // RETURN_RATING; a node with two children is never checked and gets ZERO.
                result = refName.equals(ancestorName);
                if (result) {
                    return Rating.RETURN_RATING;
                }
            }
        }
        return Rating.ZERO;
    }

}
