/*
 * Callback that receives one DiffNode per call.
 */
package org.tmatesoft.translator.b.selection;

import org.tmatesoft.translator.commitgraph.DiffNode;

public interface NodeVisitor {

    public void visit(DiffNode current);

}
