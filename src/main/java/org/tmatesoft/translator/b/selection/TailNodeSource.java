/*
 * Supplies the graph query context and maps a commit node to its already chosen TailNode, if it
 * has one.
 */
package org.tmatesoft.translator.b.selection;

import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;

public interface TailNodeSource {

    public GraphQuery getContext();

    public TailNode findNode(DiffNode commitNode);

}
